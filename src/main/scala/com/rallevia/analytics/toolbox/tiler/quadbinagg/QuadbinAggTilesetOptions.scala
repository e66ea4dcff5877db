/*
 * Reads the quadbin aggregation tileset procedure's options from a JSON object, filling a default
 * for every key except quadbin_resolution, and checks them against each other. The fields are
 * computed when the case class is built, so a missing quadbin_resolution fails at construction,
 * before validateOptions can run. validateOptions then rejects unknown keys and inconsistent
 * resolution settings.
 */
package com.rallevia.analytics.toolbox.tiler.quadbinagg

import ujson._
import com.rallevia.analytics.toolbox.util.json.JsonHelper

/**
  * Parse and validate input options
  * @param options JSON object with the input options
  */
case class QuadbinAggTilesetOptions(options: Value) {

  /**
   * True only when if_exists is exactly "replace"; the default "fail" or any other string gives
   * false.
   */
  val replace: Boolean = JsonHelper.getOrElse(options, "if_exists", "fail") == "replace"

  val quadbinColumn: String = JsonHelper.getOrElse(options, "quadbin_column", "quadbin")
  val resolutionMin: Int = JsonHelper.getOrElse(options, "resolution_min", 0)
  val resolutionMax: Int = JsonHelper.getOrElse(options, "resolution_max", 12)
  val aggregationResolution: Int = JsonHelper.getOrElse(options, "aggregation_resolution", 6)

  val propertiesSQL: String = JsonHelper.getOrElse(options, "properties", "")
  val extraMetadata: Obj = JsonHelper.getOrElse(options, "metadata", Obj())
  val perLevelMetadata: Boolean = JsonHelper.getOrElse(options, "per_level_metadata", false)

  // Only variable with no default
  val quadbinResolution: Int = if (options.obj.contains("quadbin_resolution")) {
    // A fractional value is truncated by toInt, so 14.7 becomes 14.
    options("quadbin_resolution").num.toInt
  } else {
    throw new IllegalArgumentException("quadbin_resolution option required")
  }
}

object QuadbinAggTilesetOptions {
  /**
   * Parses a JSON string first, and ujson.read throws on malformed text.
   */
  def apply(options: String): QuadbinAggTilesetOptions = QuadbinAggTilesetOptions(ujson.read(options))

  /**
    * List of valid options
    */
  val validOptions = Seq(
    "if_exists",
    "quadbin_column",
    "quadbin_resolution",
    "resolution_min",
    "resolution_max",
    "aggregation_resolution",
    "properties",
    "metadata",
    "per_level_metadata"
  )

  /**
    * Validate options
    */
  def validateOptions(options: QuadbinAggTilesetOptions): Unit = {
    // All unknown keys are reported together, comma separated, before any range is checked.
    val invalidOptions = options.options.obj.keys.filter(o => !validOptions.contains(o))
    if (invalidOptions.nonEmpty) {
      throw new IllegalArgumentException(s"Invalid option(s): ${invalidOptions.mkString(", ")}")
    }

    if (options.resolutionMin < 0) {
      throw new IllegalArgumentException("Resolution min must be a positive number.")
    }

    if (options.resolutionMin > options.resolutionMax) {
      throw new IllegalArgumentException("Resolution min must be lower than or equal to resolution max.")
    }

    // Example: with quadbin_resolution 15 and aggregation_resolution 6, resolution_max may be at
    // most 9, so the default 12 is rejected.
    if (options.resolutionMax > options.quadbinResolution - options.aggregationResolution) {
      throw new IllegalArgumentException(
        "Resolution max is larger than input quadbin_resolution - aggregation resolution."
      )
    }

    if (options.aggregationResolution < 0) {
      throw new IllegalArgumentException(s"Invalid aggregation_resolution: ${options.aggregationResolution}")
    }

  }
}
