/*
 * Gathers the miscellaneous SQL functions, covering cell protobufs, GeoJSON features, MVT tiles,
 * GZIP and JSON attributes, into one sequence.
 */
package com.rallevia.analytics.toolbox.util

import com.rallevia.analytics.toolbox.ATFunction._
import com.rallevia.analytics.toolbox.util.functions._

/** Object for Carto miscellaneous functions Spark API extension registry */
object UtilRegistry {

  /**
   * Each entry is built by the imported function helper, and UtilRegistrator registers them one by
   * one in this order.
   */
  val functions = Seq(
    function[CellsJSON_To_Protobuf](),
    function[GeoJSON_Create_Feature](),
    function[GeoJSON_Create_FeatureCollection](),
    function[GeoJSON_To_MVT](),
    function[GZIP_Encode](),
    function[GZIP_Decode](),
    function[JSON_Merge_Attrs](),
    function[WKT_TO_ID]()
  )

}
