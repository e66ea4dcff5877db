package com.rallevia.analytics.toolbox.quadbin.functions

import org.apache.spark.sql.catalyst.expressions.Expression

import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._

import me.shadaj.scalapy.py

import com.rallevia.analytics.toolbox.ATFunction

/** Expression-wrapper along with companion objects **/

case class QuadbinCenter(inputExpressions: Seq[Expression])
  extends ATFunction(inferrableFunction1(QuadbinCenter.execute)) {
  /**
   * Spark rebuilds the expression through this when its children change; copy keeps the conversion
   * function bound.
   */
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(newChildren)
}

object QuadbinCenter {
  // Asks the Python quadbin module for the cell center as GeoJSON and returns it as WKT
  private def execute(cell: Long) = {
    val quadbin_py = py.module("quadbin")
    val result = quadbin_py.cell_to_point(cell, true)
    // as[String] requires a Python string, which JTS parses before WKT output.
    val geom = new org.locationtech.jts.io.geojson.GeoJsonReader().read(result.as[String])
    geom.toText()
  }
}
