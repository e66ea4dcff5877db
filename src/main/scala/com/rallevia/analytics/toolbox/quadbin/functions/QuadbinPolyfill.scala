package com.rallevia.analytics.toolbox.quadbin.functions

import me.shadaj.scalapy.py
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._
import org.locationtech.jts.io.WKBReader
import com.rallevia.analytics.toolbox.ATFunction

case class QuadbinPolyfill(inputExpressions: Seq[Expression])
  extends ATFunction(inferrableFunction2(QuadbinPolyfill.execute)) {

  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(inputExpressions = newChildren)
}

object QuadbinPolyfill {
  // The geometry arrives as WKB and goes to the Python quadbin library as WKT; the result holds
  // the cells of the resolution that intersect it
  private def execute(geometry: Array[Byte], resolution: Int): Array[Long] = {
    val quadbin_py = py.module("quadbin")
    val wkt = new WKBReader().read(geometry).toText
    quadbin_py.geometry_to_cells(wkt, resolution).as[Seq[Long]].toArray
  }
}
