/*
 * Forwards every ParserInterface call unchanged to the wrapped parser, so a subclass overrides
 * only the calls it takes over, as ATParser and GeneratedQueryParser do with parsePlan. Stacking
 * such parsers makes a chain in which each link passes on whatever it leaves alone.
 */
package com.rallevia.analytics.toolbox.parsers

import org.apache.spark.sql.catalyst.{FunctionIdentifier, TableIdentifier}
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.parser.ParserInterface
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.types.{DataType, StructType}

/** A link of the parser chain: everything goes to the parser beneath it unless overridden. */
abstract class DelegatingParser(delegate: ParserInterface) extends ParserInterface {
  /**
   * An override of this must still hand the text it does not take to delegate, or ordinary SQL
   * stops parsing.
   */
  override def parsePlan(sqlText: String): LogicalPlan = delegate.parsePlan(sqlText)
  override def parseExpression(sqlText: String): Expression = delegate.parseExpression(sqlText)
  override def parseTableIdentifier(sqlText: String): TableIdentifier = delegate.parseTableIdentifier(sqlText)
  override def parseFunctionIdentifier(sqlText: String): FunctionIdentifier = delegate.parseFunctionIdentifier(sqlText)
  override def parseMultipartIdentifier(sqlText: String): Seq[String] = delegate.parseMultipartIdentifier(sqlText)
  override def parseQuery(sqlText: String): LogicalPlan = delegate.parseQuery(sqlText)
  override def parseTableSchema(sqlText: String): StructType = delegate.parseTableSchema(sqlText)
  override def parseDataType(sqlText: String): DataType = delegate.parseDataType(sqlText)
}
