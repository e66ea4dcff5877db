/*
 * Exposes a quadbin cell's bounding box as a Spark expression by passing the Long cell to Python's
 * quadbin library and returning the bounds as Doubles.
 */
package com.rallevia.analytics.toolbox.quadbin.functions

import me.shadaj.scalapy.py
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._
import com.rallevia.analytics.toolbox.ATFunction

case class QuadbinBBOX(inputExpressions: Seq[Expression])
  extends ATFunction(QuadbinBBOX.execute _) {

  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(inputExpressions = newChildren)
}

object QuadbinBBOX {
  // Delegates to the Python quadbin library
  private def execute(cell: Long): Array[Double] = {
    // The Python module is looked up on every call.
    val quadbin_py = py.module("quadbin")
    val result = quadbin_py.cell_to_bounding_box(cell)
    // Converts the Python result to a Scala Seq, then to the declared Array[Double].
    result.as[Seq[Double]].toArray
  }
}
