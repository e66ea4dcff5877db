package com.rallevia.analytics.toolbox.quadbin.functions

import me.shadaj.scalapy.py
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._
import com.rallevia.analytics.toolbox.ATFunction

case class QuadbinDistance(inputExpressions: Seq[Expression])
  extends ATFunction(inferrableFunction2(QuadbinDistance.execute)) {

  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(inputExpressions = newChildren)
}

object QuadbinDistance {
  // Grid distance in tiles between two cells of one resolution, as the Python quadbin library
  // counts it for k-rings
  def execute(origin: Long, destination: Long): Long = {
    val quadbin_py = py.module("quadbin")
    quadbin_py.cell_distance(origin, destination).as[Long]
  }
}
