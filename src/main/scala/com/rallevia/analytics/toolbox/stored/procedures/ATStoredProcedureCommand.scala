/*
 * Runs an SQL text as a Spark command by passing it to ATExecute.sql. On success it returns one
 * row holding a fixed success message; on failure it rethrows the original exception unchanged.
 */
package com.rallevia.analytics.toolbox.stored.procedures

import com.rallevia.analytics.toolbox.ATExecute
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.types._

import scala.util.{Failure, Success, Try}

case class ATStoredProcedureCommand(sql: String) extends LogicalPlan with LeafRunnableCommand {

  /**
   * Declares the command's single string output column, which run fills with the success message.
   */
  override val output: Seq[Attribute] = Seq(AttributeReference("path", StringType)())

  override def run(sparkSession: SparkSession): Seq[Row] = {
    Try(ATExecute.sql(sql, sparkSession)) match {
      case Success(_) => Seq(Row.fromSeq(Seq("Analytics Toolbox Operation Successful")))
      case Failure(exception) => throw exception // down stream operation failed, propagate exception
    }
  }
}
