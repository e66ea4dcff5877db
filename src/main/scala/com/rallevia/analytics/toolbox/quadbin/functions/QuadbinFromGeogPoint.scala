/*
 * Exposes a SQL function mapping a WKB point and a resolution to a quadbin cell. JTS decodes the
 * point, and its x and y are passed as longitude and latitude to QuadbinFromLongLat, so both
 * functions give the same cell for the same place.
 */
package com.rallevia.analytics.toolbox.quadbin.functions

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._
import org.locationtech.jts.io.WKBReader
import com.rallevia.analytics.toolbox.ATFunction

case class QuadbinFromGeogPoint(inputExpressions: Seq[Expression])
  extends ATFunction(inferrableFunction2(QuadbinFromGeogPoint.execute)) {

  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(inputExpressions = newChildren)
}

object QuadbinFromGeogPoint {
  // The point arrives as WKB; its coordinate goes through QuadbinFromLongLat
  private def execute(point: Array[Byte], resolution: Int): Long = {
    val coordinate = new WKBReader().read(point).getCoordinate
    QuadbinFromLongLat.execute(coordinate.x, coordinate.y, resolution)
  }
}
