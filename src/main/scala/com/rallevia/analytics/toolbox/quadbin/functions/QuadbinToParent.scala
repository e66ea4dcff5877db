package com.rallevia.analytics.toolbox.quadbin.functions

import me.shadaj.scalapy.py

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.{InferrableFunctionConverter => FunctionConverter}

import com.rallevia.analytics.toolbox.ATFunction

/** Expression for returning the parent of a quadbin at a given resolution */
case class QuadbinToParent(inputExpressions: Seq[Expression])
    extends ATFunction(FunctionConverter.inferrableFunction2(QuadbinToParent.execute)) {
  /**
   * copy keeps newChildren in the given order, so the first child stays the cell and the second
   * the resolution.
   */
  override protected def withNewChildrenInternal(
      newChildren: IndexedSeq[Expression]
  ): Expression = {
    copy(inputExpressions = newChildren)
  }
}

/** Companion object for QuadbinToParent */
object QuadbinToParent {

  /**
    * Executes the expression
    *
    * @param cell
    * @param resolution
    * @return Parent cell
    */
  private def execute(cell: Long, resolution: Int): Long = {
    val quadbin_py = py.module("quadbin")
    // The Python value is converted to Long, which fits the 64-bit cell index passed in.
    quadbin_py.cell_to_parent(cell, resolution).as[Long]
  }
}
