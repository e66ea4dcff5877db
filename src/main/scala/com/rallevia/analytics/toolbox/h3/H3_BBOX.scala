package com.rallevia.analytics.toolbox.h3

import com.rallevia.analytics.toolbox.ATFunction
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._
import org.locationtech.jts.io.WKBReader

case class H3_BBOX(inputExpressions: Seq[Expression]) extends ATFunction(H3_BBOX.execute _) {
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression =
    copy(inputExpressions = newChildren)
}

object H3_BBOX {

  /** The bounding box of a cell boundary given as WKB: xmin, ymin, xmax, ymax, as QUADBIN_BBOX. */
  private def execute(boundary: Array[Byte]): Array[Double] = {
    val envelope = new WKBReader().read(boundary).getEnvelopeInternal
    Array(envelope.getMinX, envelope.getMinY, envelope.getMaxX, envelope.getMaxY)
  }
}
