package com.rallevia.analytics.toolbox.quadbin.functions

import me.shadaj.scalapy.py

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.{InferrableFunctionConverter => FunctionConverter}

import com.rallevia.analytics.toolbox.ATFunction

/** Expression for returning the resolution of a quadbin */
case class QuadbinResolution(inputExpressions: Seq[Expression])
    extends ATFunction(FunctionConverter.inferrableFunction1(QuadbinResolution.execute)) {
  /**
   * Spark rebuilds expression trees through this; copy yields a new node rather than mutating this
   * one.
   */
  override protected def withNewChildrenInternal(
      newChildren: IndexedSeq[Expression]
  ): Expression = {
    copy(inputExpressions = newChildren)
  }
}

/** Companion object for QuadbinResolution */
object QuadbinResolution {

  /**
    * Executes the expression
    *
    * @param cell
    * @return Resolution
    */
  private def execute(cell: Long): Int = {
    // Python caches imported modules, so only the first call in an interpreter pays for loading
    // quadbin.
    val quadbin_py = py.module("quadbin")
    // The Python result must convert to a Scala Int.
    quadbin_py.get_resolution(cell).as[Int]
  }
}
