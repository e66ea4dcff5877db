package com.rallevia.analytics.toolbox.quadbin.functions

import me.shadaj.scalapy.py

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.{InferrableFunctionConverter => FunctionConverter}

import com.rallevia.analytics.toolbox.ATFunction

/** Expression for returning the children of a quadbin */
case class QuadbinToChildren(inputExpressions: Seq[Expression])
    extends ATFunction(FunctionConverter.inferrableFunction2(QuadbinToChildren.execute)) {
  override protected def withNewChildrenInternal(
      newChildren: IndexedSeq[Expression]
  ): Expression = {
    copy(inputExpressions = newChildren)
  }
}

/** Companion object for QuadbinToChildren */
object QuadbinToChildren {

  /**
    * Executes the expression
    *
    * @param cell
    * @param resolution
    * @return Array of children
    */
  private def execute(cell: Long, resolution: Int): Array[Long] = {
    // This runs on every row; repeat imports reuse the cached module instead of reloading it.
    val quadbin_py = py.module("quadbin")
    val result     = quadbin_py.cell_to_children(cell, resolution).as[Seq[Long]]
    // execute is declared to return Array[Long], so the converted Python sequence is copied into
    // an array here.
    result.toArray
  }
}
