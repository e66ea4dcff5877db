package com.rallevia.analytics.toolbox.util.functions

import com.rallevia.analytics.toolbox.ATFunction
import me.shadaj.scalapy.py
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._

/**
  * Return a MVT encoded tile (as bytes) for a GeoJSON at XYZ.
  */
case class GeoJSON_To_MVT(inputExpressions: Seq[Expression]) extends ATFunction(inferrableFunction6(GeoJSON_To_MVT.execute)) {

  /** Override with a new children Expression */
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression =
    copy(inputExpressions = newChildren)
}

object GeoJSON_To_MVT extends Serializable {
  /**
   * tileBuffer and tileExtent are written into the Python source text, so both functions are
   * redefined on every call. z also sets the deepest zoom the tile index builds.
   */
  def execute(z: Int, x: Int, y: Int, json: String, tileBuffer: Int, tileExtent: Int): Array[Byte] = {
    // Errors from parsing the input or from converting the result are wrapped here. A missing tile
    // or a tiling error instead returns an empty array.
    try {
      /** This is a helper function to cast ids into integers, since the python library
      carries it as a string */
      py.exec(
        s"""
          |def cast_id(tile):
          |    features = tile['features']
          |    source = tile['source']
          |    for feature in features:
          |        if 'id' in feature:
          |            feature['id'] = int(feature['id'])
          |    for si in source:
          |        if 'id' in si:
          |            si['id'] = int(si['id'])
          |    return tile
          |""".stripMargin)

      /** Defines the Python function that builds the tile, run through ScalaPy */
      py.exec(
        s"""|def geojson_to_mvt_pbf(z, x, y, geojson_data):
            |    import ast
            |    from geojson2vt.geojson2vt import geojson2vt
            |    from vt2pbf import vt2pbf
            |
            |    gj_text = geojson_data.replace("“", '"').replace("”", '"').replace("‘", "'").replace("’", "'")
            |    gj = ast.literal_eval(gj_text)
            |    try:
            |        tile_index = geojson2vt(gj, {
            |            'maxZoom': z,  # max zoom to preserve detail on; can't be higher than 24
            |            'indexMaxZoom': z,       # max zoom in the initial tile index
            |            'tolerance': 0, # no simplification, it happens outside
            |            'extent': $tileExtent, # tile extent (both width and height)
            |            'buffer': $tileBuffer,   # tile buffer on each side
            |            'promoteId': 'id'
            |        })
            |
            |        vt = tile_index.get_tile(z, x, y)
            |    except:
            |        vt = None
            |
            |    if vt is None:
            |       return []
            |
            |    vt = cast_id(vt)
            |    pbf = vt2pbf(vt)
            |
            |    return list(pbf)
            |""".stripMargin)

      /** This is how we call the Python code from Scala with ScalaPy; the GeoJSON is passed as an argument */
      val result = py.Dynamic.global.geojson_to_mvt_pbf(z, x, y, json)

      /** The Python list of ints is converted into bytes */
      val asInts = result.as[Seq[Int]]
      // Python returns unsigned byte values 0 to 255, and toByte keeps the low eight bits, so 200
      // becomes -56 with the same bit pattern. An empty list gives an empty array.
      asInts.map(x => x.toByte).toArray
    } catch {
      case e: Exception =>
        // The message carries the whole input GeoJSON, so it grows with the geometry size.
        throw new RuntimeException(s"""
             |Failed to convert GeoJSON to MVT
             |Error: ${e.getMessage}
             |Stack Trace: ${e.getStackTrace().mkString("\n")}
             |GeoJSON: ${json}
             |""".stripMargin)
    }
  }
}
