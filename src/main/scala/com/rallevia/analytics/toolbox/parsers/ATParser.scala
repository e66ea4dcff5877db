package com.rallevia.analytics.toolbox.parsers

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.parser.ParserInterface
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

import com.rallevia.analytics.toolbox.stored.procedures.{ATStoredProcedureCommand, StoredProcedureFactory}

/** Turns a stored procedure call into a command; any other text goes to the parser beneath. */
case class ATParser(delegate: ParserInterface, session: SparkSession) extends DelegatingParser(delegate) {
  override def parsePlan(sqlText: String): LogicalPlan =
    if (StoredProcedureFactory.createProcedure(sqlText).isDefined) ATStoredProcedureCommand(sqlText)
    else delegate.parsePlan(sqlText)
}
