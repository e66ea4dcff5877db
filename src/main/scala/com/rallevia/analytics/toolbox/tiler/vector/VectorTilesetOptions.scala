/*
 * Reads the vector tileset procedure's options from a JSON object and fills a default for each
 * missing key. validateOptions then rejects keys outside its private list, and any zoom range that
 * goes outside 0 to 20 or has min above max.
 */
package com.rallevia.analytics.toolbox.tiler.vector

import ujson._
import com.rallevia.analytics.toolbox.util.json.JsonHelper

/**
  * Parse and validate input options
  * @param options JSON object with the procedure options
  */
case class VectorTilesetOptions(options: Value) {

  /**
   * Any if_exists value other than "replace", including the default "fail", leaves replace false.
   */
  val replace: Boolean = JsonHelper.getOrElse(options, "if_exists", "fail") == "replace"

  val geomColumn: String = JsonHelper.getOrElse(options, "geom_column", "geom")
  val zoomMin: Int = JsonHelper.getOrElse(options, "zoom_min", 0)
  val zoomMax: Int = JsonHelper.getOrElse(options, "zoom_max", 12)

  val maxTileVertices: Int = JsonHelper.getOrElse(options, "max_tile_vertices", 200000)
  val maxTileFeatures: Int = JsonHelper.getOrElse(options, "max_tile_features", 10000)
  val featureDropOrder: String = JsonHelper.getOrElse(options, "tile_feature_order", "")

  val propertiesSQL: String = JsonHelper.getOrElse(options, "properties", "")
  val extraMetadata: Obj = JsonHelper.getOrElse(options, "metadata", Obj())
  val includeGeoids: Boolean = JsonHelper.getOrElse(options, "include_geoids", false)

  val units: String = JsonHelper.getOrElse(options, "units", "degrees")
  val tileBuffer: Int = JsonHelper.getOrElse(options, "tile_buffer", 16)
  val tileExtent: Int = JsonHelper.getOrElse(options, "tile_extent", 4096)
}

object VectorTilesetOptions {

  /**
    * List of valid options
    */
  private val validOptions = Seq(
    "if_exists",
    "geom_column",
    "zoom_min",
    "zoom_max",
    "max_tile_vertices",
    "max_tile_features",
    "tile_feature_order",
    "properties",
    "metadata",
    "include_geoids",
    "units",
    "tile_extent",
    "tile_buffer"
  )

  /**
    * Validate options
    */
  def validateOptions(options: VectorTilesetOptions): Unit = {
    // Any key not listed above, such as a misspelled one, is rejected, and all offending keys are
    // named.
    val invalidOptions = options.options.obj.keys.filter(o => !validOptions.contains(o))
    if (invalidOptions.nonEmpty) {
      throw new IllegalArgumentException(s"Invalid option(s): ${invalidOptions.mkString(", ")}")
    }

    // Example: zoom_min 5 with zoom_max 3 fails, as does zoom_max 21; the defaults 0 and 12 pass.
    if (options.zoomMin < 0 || options.zoomMax > 20 || options.zoomMin > options.zoomMax) {
      throw new IllegalArgumentException(s"Invalid zoom range ${options.zoomMin} to ${options.zoomMax}")
    }
  }
}
