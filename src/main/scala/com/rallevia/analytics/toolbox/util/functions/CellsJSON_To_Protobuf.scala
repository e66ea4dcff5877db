/*
 * Exposes a Spark expression that takes a JSON string of cells and a scheme string and returns
 * protobuf bytes, doing the parsing through CellsJSON2Proto.
 */
package com.rallevia.analytics.toolbox.util.functions

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter.inferrableFunction2

import com.rallevia.analytics.toolbox.ATFunction
import com.rallevia.analytics.toolbox.util.protobuf.CellsJSON2Proto

// The binary result and the two string arguments are inferred implicitly
case class CellsJSON_To_Protobuf(inputExpressions: Seq[Expression])
    extends ATFunction(inferrableFunction2(CellsJSON_To_Protobuf.execute)) {

  /**
   * Spark calls this when it rebuilds the expression tree, and the copy applies the same
   * conversion to the new children.
   */
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression =
    copy(newChildren)

}

object CellsJSON_To_Protobuf extends Serializable {
  case class Cell(id: String, numericProperties: Map[String, Double], properties: Map[String, String])

  /**
   * Serializes the parsed protobuf message to bytes, and does not catch any error thrown while
   * parsing.
   */
  def execute(json: String, scheme: String): Array[Byte] = {
    val protobuf = CellsJSON2Proto.parseCellsJSON(json, scheme)

    protobuf.toByteArray
  }
}
