/*
 * Names for common table expressions in vector tileset SQL, each prefixed with a double
 * underscore.
 */
package com.rallevia.analytics.toolbox.tiler.vector

object VectorTilesetCTEs {

  val INDEXED_CTE = "__INDEXED_CTE"
  val TILED_CTE = "__TILED_CTE"
  val TRUNCATED_CTE = "__TRUNCATED_CTE"
  val MIN_VERTICES_COUNT_CTE = "__MIN_VERTICES_COUNT_CTE"
  val VERTICES_FILTERED_CTE = "__VERTICES_FILTERED_CTE"
  val MIN_FEATURES_COUNT_CTE = "__MIN_FEATURES_COUNT_CTE"
  val AS_GEOJSON_CTE = "__AS_GEOJSON_CTE"

}
