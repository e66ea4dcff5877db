package com.rallevia.analytics.toolbox.tiler.h3agg

import com.rallevia.analytics.toolbox.util.json.JsonHelper
import ujson.{Obj, Value}

/**
 * Every option is read when the object is built, so a missing h3_resolution fails here, before
 * validateOptions runs.
 */
case class H3AggTilesetOptions(options: Value) {
  // Output table will be replaced if already exists (default 'false')
  val replace: Boolean = JsonHelper.getOrElse(options, "if_exists", "fail") == "replace"

  // Input H3 column
  val h3Column: String = JsonHelper.getOrElse(options, "h3_column", "h3")

  // Minimum input H3 resolution (default 0)
  val resolutionMin: Int = JsonHelper.getOrElse(options, "resolution_min", 0)

  // Maximum input H3 resolution (default 6)
  val resolutionMax: Int = JsonHelper.getOrElse(options, "resolution_max", 6)

  // H3 aggregation resolution, must be non-negative (default 4)
  val aggregationResolution: Int = JsonHelper.getOrElse(options, "aggregation_resolution", 4)

  // SQL expression for properties
  // Ex. "SELECT h3, SUM(pop) AS pop, COUNT(1) AS cnt_h3, AVG(sales) AS avg_sales"
  val propertiesSQL: String = JsonHelper.getOrElse(options, "properties", "")

  // Tileset metadata
  val extraMetadata: Obj = JsonHelper.getOrElse(options, "metadata", ujson.Obj())

  // Whether metadata is generated per resolution level (default false)
  val perLevelMetadata: Boolean = JsonHelper.getOrElse(options, "per_level_metadata", false)

  // There is no default for h3_resolution. Calling obj on a JSON value that is not an object
  // throws, which rejects non-object input.
  if (!options.obj.contains("h3_resolution")) {
    throw new IllegalArgumentException("h3_resolution option required")
  }

  // Input table H3 resolution
  val h3Resolution: Int = options("h3_resolution").num.toInt
}

object H3AggTilesetOptions {
  def apply(options: String): H3AggTilesetOptions = {
    new H3AggTilesetOptions(ujson.read(options))
  }

  val validOptions = Seq(
    "if_exists",
    "h3_column",
    "h3_resolution",
    "resolution_min",
    "resolution_max",
    "aggregation_resolution",
    "properties",
    "metadata",
    "per_level_metadata"
  )

  def validateOptions(options: H3AggTilesetOptions): Unit = {
    // Checks the raw JSON keys, so a misspelled option is rejected instead of silently falling
    // back to its default.
    val invalidOptions = options.options.obj.keys.filter(o => !validOptions.contains(o))
    if (invalidOptions.nonEmpty) {
      throw new IllegalArgumentException(s"Invalid option(s): ${invalidOptions.mkString(", ")}")
    }
    if (options.resolutionMin < 0)
      throw new IllegalArgumentException(s"Resolution min must be a positive number.")
    if (options.resolutionMin > options.resolutionMax)
      throw new IllegalArgumentException(s"Resolution min must be lower than or equal to resolution max.")
    // With h3_resolution 10 and aggregation_resolution 4, resolution_max can be at most 6.
    if (options.resolutionMax > (options.h3Resolution - options.aggregationResolution))
      throw new IllegalArgumentException(s"Resolution max is larger than input h3_resolution - aggregation resolution.")
    if (options.aggregationResolution < 0)
      throw new IllegalArgumentException(s"Invalid aggregation_resolution: ${options.aggregationResolution}")
  }

}
