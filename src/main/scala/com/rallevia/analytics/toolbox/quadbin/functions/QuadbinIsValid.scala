/*
 * Spark SQL function that reports whether a Long quadbin cell index is valid, answering through
 * the Python quadbin module via ScalaPy.
 */
package com.rallevia.analytics.toolbox.quadbin.functions

import com.rallevia.analytics.toolbox.ATFunction
import me.shadaj.scalapy.py
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._

case class QuadbinIsValid(override val inputExpressions: Seq[Expression]) extends ATFunction(
  Seq(
    inferrableFunction1(QuadbinIsValid.execute)
  )
) {
  /**
   * Spark calls this when it rebuilds the plan, so the copy takes the new argument expressions.
   */
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(newChildren)
}

object QuadbinIsValid {
  // Delegates to the Python quadbin library
  private def execute(cell: Long): Boolean = {
    // The module is looked up on every evaluated row.
    val quadbin = py.module("quadbin")
    quadbin.is_valid_cell(cell).as[Boolean]
  }
}
