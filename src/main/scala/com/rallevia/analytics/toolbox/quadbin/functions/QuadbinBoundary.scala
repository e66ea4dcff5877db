package com.rallevia.analytics.toolbox.quadbin.functions

import org.apache.spark.sql.catalyst.expressions.Expression

import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._

import me.shadaj.scalapy.py

import com.rallevia.analytics.toolbox.ATFunction

/** Expression-wrapper along with companion objects **/

case class QuadbinBoundary(inputExpressions: Seq[Expression])
  extends ATFunction(inferrableFunction1(QuadbinBoundary.execute)) {
  /**
   * Spark calls this when it rewrites the plan; copy keeps the same conversion function bound to
   * the new argument expressions.
   */
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(newChildren)
}

object QuadbinBoundary {
  // Asks the Python quadbin module for the cell boundary as GeoJSON and returns it as WKT
  private def execute(cell: Long) = {
    // The Python module is looked up again on every call, so once per row.
    val quadbin_py = py.module("quadbin")
    val result = quadbin_py.cell_to_boundary(cell, true)
    val geom = new org.locationtech.jts.io.geojson.GeoJsonReader().read(result.as[String])
    geom.toText()
  }
}
