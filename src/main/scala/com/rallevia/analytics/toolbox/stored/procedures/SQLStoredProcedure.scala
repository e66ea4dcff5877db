/*
 * A stored procedure whose execute runs each generated SQL statement in sequence through
 * spark.sql.
 */
package com.rallevia.analytics.toolbox.stored.procedures

import com.rallevia.analytics.toolbox.parsers.GeneratedQueryParser
import org.apache.spark.sql.SparkSession

abstract class SQLStoredProcedure extends StoredProcedure {
  def generateQueries(spark: SparkSession): Seq[String]

  override def execute(spark: SparkSession): Unit = {
    val statements = generateQueries(spark)
    // Each statement is prefixed with GeneratedQueryParser's token so it can be recognised as
    // generated when parsed.
    statements.foreach(statement => spark.sql(s"${GeneratedQueryParser.GeneratedQueryToken} ${statement}"))
  }
}
