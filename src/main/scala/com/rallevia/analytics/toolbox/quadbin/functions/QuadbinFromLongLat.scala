/*
 * Exposes a SQL function mapping longitude, latitude and resolution to a quadbin cell id as a
 * Long, computed by the Python quadbin module through ScalaPy. QuadbinFromGeogPoint calls execute
 * directly, so its argument order, longitude first, must stay.
 */
package com.rallevia.analytics.toolbox.quadbin.functions

import me.shadaj.scalapy.py
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._
import com.rallevia.analytics.toolbox.ATFunction

case class QuadbinFromLongLat(inputExpressions: Seq[Expression])
  extends ATFunction(inferrableFunction3(QuadbinFromLongLat.execute)) {

  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(inputExpressions = newChildren)
}

object QuadbinFromLongLat {
  // Delegates to the Python quadbin library
  def execute(longitude: Double, latitude: Double, resolution: Int): Long = {
    val quadbin_py = py.module("quadbin")
    quadbin_py.point_to_cell(longitude, latitude, resolution).as[Long]
  }
}
