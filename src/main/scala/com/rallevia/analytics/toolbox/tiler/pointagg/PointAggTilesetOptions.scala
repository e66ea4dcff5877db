package com.rallevia.analytics.toolbox.tiler.pointagg

import com.rallevia.analytics.toolbox.util.json.JsonHelper
import ujson.{Obj, Value}

case class PointAggTilesetOptions(options: Value) {
  // Output table will be replaced if already exists (default 'false')
  val replace: Boolean = JsonHelper.getOrElse(options, "if_exists", "fail") == "replace"

  // Input table geometry column (default 'geom')
  val geomColumn: String = JsonHelper.getOrElse(options, "geom_column", "geom")

  // Minimum tile zoom (default 0)
  val zoomMin: Int = JsonHelper.getOrElse(options, "zoom_min", 0)

  // Maximum tile zoom (default 12)
  val zoomMax: Int = JsonHelper.getOrElse(options, "zoom_max", 12)

  // Aggregation resolution, must be non-negative and at most 32 - zoom_max (default 6)
  val aggregationResolution: Int = JsonHelper.getOrElse(options, "aggregation_resolution", 6)

  // Aggregation placement strategy (default 'cell-centroid')
  // Can be one of: 'features-any', 'features-centroid', 'cell-centroid'
  val aggregationPlacement: String = JsonHelper.getOrElse(options, "aggregation_placement", "cell-centroid")

  // SQL expression for properties
  // Ex. "SUM(pop) AS sum_pop, count(*) AS point_count, AVG(sales) AS avg_sales"
  val propertiesSQL: String = JsonHelper.getOrElse(options, "properties", "")

  // Tileset metadata
  val extraMetadata: Obj = JsonHelper.getOrElse(options, "metadata", ujson.Obj())

  // Tile buffer size in "pixels" (default 16)
  val tileBuffer: Int = JsonHelper.getOrElse(options, "tile_buffer", 16)

  // Tile extent in "pixels" (default 4096)
  val tileExtent: Int = JsonHelper.getOrElse(options, "tile_extent", 4096)
}

object PointAggTilesetOptions {
  def apply(options: String): PointAggTilesetOptions = {
    new PointAggTilesetOptions(ujson.read(options))
  }

  val validOptions = Seq(
    "if_exists",
    "geom_column",
    "zoom_min",
    "zoom_max",
    "aggregation_resolution",
    "aggregation_placement",
    "properties",
    "metadata",
    "tile_buffer",
    "tile_extent"
  )

  def validateOptions(options: PointAggTilesetOptions): Unit = {
    // Checks the raw JSON keys, so a misspelled option is rejected instead of silently falling
    // back to its default.
    val invalidOptions = options.options.obj.keys.filter(o => !validOptions.contains(o))
    if (invalidOptions.nonEmpty) {
      throw new IllegalArgumentException(s"Invalid option(s): ${invalidOptions.mkString(", ")}")
    }
    // Zooms must satisfy 0 <= zoom_min <= zoom_max <= 20. For example, 0 to 12 passes and 5 to 3
    // fails.
    if (!(options.zoomMin >= 0 && options.zoomMax <= 20 && options.zoomMin <= options.zoomMax))
      throw new IllegalArgumentException(s"Invalid zoom range ${options.zoomMin} to ${options.zoomMax}")
    if (options.aggregationResolution < 0 || options.zoomMax + options.aggregationResolution > 32)
      throw new IllegalArgumentException(s"Invalid aggregation_resolution: ${options.aggregationResolution}")
    // The match is exact and case-sensitive, so "Cell-Centroid" is rejected.
    if (!Seq("features-any", "features-centroid", "cell-centroid").contains(options.aggregationPlacement))
      throw new IllegalArgumentException(s"Invalid aggregation_placement: ${options.aggregationPlacement}")
  }

}
