/*
 * Gives half the width of one pixel on a 1024-pixel tile at a zoom level, in meters or degrees, as
 * a simplification tolerance; the Spark expression passes its arguments to execute.
 */
package com.rallevia.analytics.toolbox.tiler

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._

import com.rallevia.analytics.toolbox.ATFunction

/**
 * Computes simplifyTolerance at zoom level
 *
 * Returns tolerance
 *
 * Example:
 * Tiler_Simplify_Tolerance(0, "meters")
 */
case class Tiler_Simplify_Tolerance(inputExpressions: Seq[Expression])
    extends ATFunction(Tiler_Simplify_Tolerance.execute _) {

  // format: off
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(inputExpressions = newChildren)
  // format: on
}

object Tiler_Simplify_Tolerance {

  private val EARTH_RADIUS = 6378137.0

  private val PI = Math.PI

  private def execute(zoom: Int, units: String): Double = {
    // Any units other than exactly "meters" use degrees, where the world spans 360.
    val earth_circumference = if (units == "meters") 2 * PI * EARTH_RADIUS else 360.0
    val tileWidth = earth_circumference / (1 << zoom)
    val unitsPerPixel = tileWidth / 1024
    // For zoom 0 in meters: 40075016.69 / 1024 ≈ 39135.76, and half of that is ≈ 19567.88.
    unitsPerPixel / 2
  }
}
