package com.rallevia.analytics.toolbox.parsers

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.parser.ParserInterface
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

/** Takes the statements a stored procedure generates and hands them down without their token. */
case class GeneratedQueryParser(delegate: ParserInterface, session: SparkSession) extends DelegatingParser(delegate) {
  override def parsePlan(sqlText: String): LogicalPlan = {
    val text = sqlText.trim
    if (text.startsWith(GeneratedQueryParser.GeneratedQueryToken)) {
      delegate.parsePlan(text.stripPrefix(GeneratedQueryParser.GeneratedQueryToken))
    } else {
      delegate.parsePlan(sqlText)
    }
  }
}

object GeneratedQueryParser {
  /** A SQL comment, so a statement that keeps it still parses. */
  val GeneratedQueryToken = "/* AT_GENERATED_QUERY */"
}
