package com.rallevia.analytics.toolbox.quadbin.functions

import com.rallevia.analytics.toolbox.ATFunction
import me.shadaj.scalapy.py
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._

case class QuadbinFromZXY(override val inputExpressions: Seq[Expression]) extends ATFunction(
  Seq(
    inferrableFunction3(QuadbinFromZXY.execute)
  )
) {
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(newChildren)
}

object QuadbinFromZXY {
  // Delegates to the Python quadbin library, which takes the tile as an (x, y, z) tuple
  private def execute(z: Int, x: Int, y: Int): Long = {
    val quadbin = py.module("quadbin")
    quadbin.tile_to_cell((x, y, z)).as[Long]
  }
}
