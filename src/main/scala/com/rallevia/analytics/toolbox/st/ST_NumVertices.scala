/*
 * Exposes a Spark SQL expression that counts the vertices of a geometry given as WKT text, using
 * Python Shapely code run through ScalaPy. The case class hands the companion's execute to
 * ATFunction. On each call, execute defines the Python helpers with py.exec, then looks up
 * st_numvertices, calls it with the WKT and converts the result to Int.
 */
package com.rallevia.analytics.toolbox.st

import com.rallevia.analytics.toolbox.ATFunction
import me.shadaj.scalapy.py
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._

/**
 * Spark rebuilds this node through withNewChildrenInternal, so copy only swaps in the new
 * children, which are the sole constructor field.
 */
case class ST_NumVertices(inputExpressions: Seq[Expression]) extends ATFunction(ST_NumVertices.execute _) {
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(newChildren)
}

object ST_NumVertices {
  /**
   * Polygon rings drop their repeated closing point but line strings keep every point: POLYGON((0
   * 0, 1 0, 1 1, 0 0)) gives 4 - 1 = 3, while LINESTRING(0 0, 1 1, 0 0) gives 3. Any other type,
   * such as a geometry collection, raises a Python exception.
   */
  def execute(geom: String): Int = {
    py.exec(
      """
        |from shapely.wkt import loads
        |
        |def coords_len(geom):
        |  gt = geom.geom_type
        |  if gt == "Point":
        |    # points have only one coordinate
        |    return 1
        |  elif gt == "LineString":
        |    # if line strings form a closed loop we do not
        |    # subtract 1 since lines can self-intersect
        |    return len(geom.coords)
        |  elif gt == "Polygon":
        |    # we subtract 1 because the last point is the same as the first
        |    n = len(geom.exterior.coords) - 1
        |    for g in geom.interiors:
        |      # we subtract 1 because the last point is the same as the first
        |      n = n + len(g.coords) - 1
        |    return n
        |  elif gt == "MultiPoint":
        |    return len(geom.geoms)
        |  elif gt == "MultiLineString":
        |    n = 0
        |    for g in geom.geoms:
        |      n = n + len(g.coords)
        |    return n
        |  elif gt == "MultiPolygon":
        |    n = 0
        |    for g in geom.geoms:
        |      n = n + len(g.exterior.coords) - 1
        |      for h in g.interiors:
        |        n = n + len(h.coords) - 1
        |    return n
        |  else:
        |    raise Exception("Unsupported geometry type for st_numvertices: " + gt)
        |
        |def st_numvertices(wkt):
        |  geom = loads(wkt)
        |  return coords_len(geom)
      """.stripMargin)
    // the WKT is passed as an argument, not spliced into Python source
    py.eval("st_numvertices")(geom).as[Int]
  }
}
