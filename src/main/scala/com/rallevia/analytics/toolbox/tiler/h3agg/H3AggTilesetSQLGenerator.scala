/*
 * Builds, without running it, one SQL script that turns an H3-indexed input table into an
 * aggregation tileset. The only work done at construction is parsing and validating the options
 * and asking Spark for the property triples (name, formula, type). tilesetSQL then joins the
 * statement generators in a fixed order. Tile rows go into a temp table and are copied to the
 * output. Per-resolution statistics go into two stats temp tables, which a final metadata row
 * summarises before all three temp tables are dropped. Each later statement reads tables filled by
 * earlier ones, so the script must run top to bottom.
 */
package com.rallevia.analytics.toolbox.tiler.h3agg

import com.rallevia.analytics.toolbox.tiler.TilerUtils
import org.apache.spark.sql.SparkSession
import ujson._

/**
 * Construction can throw, either from option validation or from processTableName when output is
 * not a three-part name, so a bad configuration fails before any SQL is produced.
 */
case class H3AggTilesetSQLGenerator(input: String, output: String, jsonOptions: ujson.Value) {

  private val version = "0.1.0"
  private val options = new H3AggTilesetOptions(jsonOptions)
  // Validation runs in the constructor body, before properties and table names are derived from
  // the options.
  H3AggTilesetOptions.validateOptions(options)
  /**
   * Each (name, formula, type) triple becomes a JSON object, and later code reads it back through
   * the keys name, formula and type.
   */
  private val properties = TilerUtils
    .getVariables(input, options.propertiesSQL, SparkSession.builder().getOrCreate())
    .map { case (name, formula, t) => ujson.Obj("name" -> name, "formula" -> formula, "type" -> t) }

  /**
   * A triple ("pop", "SUM(population)", "Number") gives "SUM(population) AS pop". The string is
   * used in the aggregation SELECT and is also stored as the properties option in the metadata.
   */
  private val propertiesSQL = properties.map(obj => obj("formula").str + " AS " + obj("name").str).mkString(", ")

  /**
   * Puts tablePrefix in front of the last part of a CATALOG.SCHEMA.TABLE name. split drops
   * trailing empty parts, so "a.b." has two parts and fails the first check. "a..c" has three
   * parts and fails the empty-part check.
   */
  private def processTableName(outputTableName: String, tablePrefix: String): String = {
    val outputTableNameParts = outputTableName.split('.')
    if (outputTableNameParts.length != 3) {
      throw new IllegalArgumentException(s"""Invalid output table name "$outputTableName". It must have the form "CATALOG.SCHEMA.TABLE"""")
    }
    val Array(outputDb, outputSchema, outputTable) = outputTableNameParts
    if (outputDb.isEmpty || outputSchema.isEmpty || outputTable.isEmpty) {
      throw new IllegalArgumentException(s"""Invalid output table name "${outputTableName}". It must have the form "CATALOG.SCHEMA.TABLE"""")
    }
    // Any backticks in the table part are removed and the prefixed name is quoted again as a
    // whole. For example, cat.sch.`my-t` with prefix p_ becomes cat.sch.`p_my-t`.
    if (outputTable.contains("`")) {
      val correctedOutputTable = outputTable.replace("`", "")
      s"$outputDb.$outputSchema.`$tablePrefix$correctedOutputTable`"
    } else {
      s"$outputDb.$outputSchema.$tablePrefix$outputTable"
    }
  }

  private def sqlStringContent(value: String): String =
    // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
    // quote is not doubled again. For example, O'B becomes O\'B.
    value.replace("\\", "\\\\").replace("'", "\\'")

  private def sqlIdentifier(name: String): String =
    "`" + name.replace("`", "``") + "`"

  /**
   * All three temp names come from output, so they live in the same catalog and schema as the
   * output table.
   */
  private val tmpTableName = processTableName(output, "xx__carto_tmp_")
  private val numTilestatsTmpTableName = processTableName(output, "xx__carto_tmp_num_tilestats_")
  private val strTilestatsTmpTableName = processTableName(output, "xx__carto_tmp_str_tilestats_")

  /**
   * Maps property types case-insensitively: boolean to BOOLEAN, number to DOUBLE, anything else to
   * STRING. The leading comma is added only when properties exist, so the column list stays valid
   * when there are none.
   */
  private def createTmpTableQuery(): String = {
    var propertiesSQL = ""
    if (properties.nonEmpty) {
      propertiesSQL = "," + properties
        .map(obj => {
          val propName = obj("name").str
          val propType = obj("type").str
          if (propType.toLowerCase == "boolean") {
            s"$propName BOOLEAN"
          } else if (propType.toLowerCase == "number") {
            s"$propName DOUBLE"
          } else {
            s"$propName STRING"
          }
        })
        .mkString(",\n ")
    }
    s"""|DROP TABLE IF EXISTS $tmpTableName;
        |CREATE TABLE $tmpTableName (
        |  __tile BIGINT,
        |  __resolution BIGINT,
        |  __aggr STRING
        |  $propertiesSQL
        |);""".stripMargin
  }

  /**
   * Column order matches the SELECT list built by numTilestatsAtZoom plus columnStatsExpr, because
   * the INSERT that fills this table has no column list.
   */
  private def createNumTilestatsTmpTableQuery(): String = {
    s"""|DROP TABLE IF EXISTS $numTilestatsTmpTableName;
        |CREATE TABLE $numTilestatsTmpTableName (
        |   resolution INT,
        |   attribute STRING,
        |   type STRING,
        |   min DOUBLE,
        |   max DOUBLE,
        |   avg DOUBLE,
        |   sum DOUBLE,
        |   quantiles MAP<STRING, ARRAY<DOUBLE>>
        |);""".stripMargin
  }

  /**
   * Column order matches strTilestatsAtZoom: resolution, then attribute, type and categories from
   * columnStatsExpr.
   */
  private def createStrTilestatsTmpTableQuery(): String = {
    s"""|DROP TABLE IF EXISTS $strTilestatsTmpTableName;
        |CREATE TABLE $strTilestatsTmpTableName (
        |  resolution INT,
        |  attribute STRING,
        |  type STRING,
        |  categories ARRAY<STRUCT<category: STRING, frequency: BIGINT>>
        |);""".stripMargin
  }

  private def createOutputTable(): String = {
    // Without replace, no DROP is emitted, so the plain CREATE TABLE fails if the output already
    // exists.
    val dropIfExists = if (options.replace) s"DROP TABLE IF EXISTS $output;" else ""
    s"""|$dropIfExists
        |CREATE TABLE $output (
        |    tile BIGINT,
        |    data STRING
        |);""".stripMargin
  }

  /**
   * Emits a SELECT that produces temp-table rows for one zoom. Input cells are grouped at a finer
   * aggregation level, and each group's tile is that cell's parent at the zoom.
   */
  private def tilesAtZoom(zoom: Int): String = {
    var columns = ""
    var formulas = ""
    if (properties.nonEmpty) {
      columns = ", " + properties.map(x => x("name").str).mkString(",")
      formulas = ", " + propertiesSQL
    }

    val inputResolution = options.h3Resolution
    // The level is capped at the input resolution. With h3Resolution 8 and aggregationResolution
    // 4, zoom 3 aggregates at level 7, and zoom 5 gives min(9, 8) = 8.
    val aggregationLevel = math.min(zoom + options.aggregationResolution, inputResolution)

    var aggr = ""
    // At the input resolution the cells are used unchanged, with no parent lookup.
    if (inputResolution == aggregationLevel) {
      aggr = s"H3_STRINGTOH3(${options.h3Column})"
    } else {
      aggr = s"H3_TOH3INTPARENT(H3_STRINGTOH3(${options.h3Column}), ${aggregationLevel})"
    }

    var tile = ""
    // The tile equals the aggregated cell only when the zoom is the input resolution. Otherwise it
    // is that cell's parent at the zoom.
    if (inputResolution == zoom) {
      tile = "aggr"
    } else {
      tile = s"H3_TOH3INTPARENT(aggr, ${zoom})"
    }

    // The hex id is what generateMetadata later passes to H3_BOUNDARYASWKB to get each feature's
    // bounding box.
    val id = "HEX(aggr)"

    s"""|WITH aggregated AS(
        |  SELECT ${aggr} AS aggr
        |  $formulas
        |  FROM $input
        |  GROUP BY aggr
        |)
        |SELECT
        |  ${tile} AS __tile,
        |  ${zoom} AS __resolution,
        |  ${id} AS __aggr
        |  $columns
        |FROM
        |  aggregated""".stripMargin
  }

  /**
   * Turns every row present in the temp table at that point into an output row holding JSON of the
   * form {id, properties}.
   */
  private def addTilesQuery(): String = {
    val propertiesObject = s"""STRUCT(${properties.map(x => x("name").str).mkString(",")})"""
    s"""|SELECT __tile AS tile,
        |      TO_JSON(
        |          STRUCT(
        |            __aggr AS id,
        |            $propertiesObject AS properties
        |        )
        |      ) AS DATA
        |FROM $tmpTableName""".stripMargin
  }

  /**
   * Number columns get min, max, avg, sum and a quantile map. For each n from minPercentile to
   * maxPercentile the map has n-1 break points at i/n. For n = 3 these are PERCENTILE_APPROX(col,
   * 0.33333334) and PERCENTILE_APPROX(col, 0.6666667), stored under '3'. Other columns get their
   * 10 most frequent values.
   */
  private def columnStatsExpr(table: String, column: String, attributeType: String, minPercentile: Int, maxPercentile: Int): String = {
    var sql = ""
    // The match is exact, so a type not spelled exactly Number falls into the category branch.
    if (attributeType == "Number") {
      var percentiles = Array.empty[String]
      for (n <- minPercentile to maxPercentile) {
        val breakPoints = 0
          .until(n - 1)
          .map(i => (i + 1).toFloat / n)
          .map(v => s"PERCENTILE_APPROX($column, $v)")
          .mkString(",")
        percentiles = percentiles :+ s"'$n', ARRAY($breakPoints)"
      }
      sql =
        s"""| SELECT '$column' AS attribute,
                |   '$attributeType' AS type,
                |   MIN($column) AS min,
                |   MAX($column) AS max,
                |   AVG($column) AS avg,
                |   SUM($column) AS sum,
                |   MAP(${percentiles.mkString(",")}) AS quantiles
                | FROM $table""".stripMargin
    } else {
      val maxCategories = 10
      var castedColumn = column
      // Non-string columns are cast so that every categories array holds STRING values, as the str
      // stats table requires.
      if (attributeType != "String") {
        castedColumn = s"CAST($column AS STRING)"
      }
      sql =
        s"""| SELECT '$column' AS attribute,
                |         '$attributeType' AS type,
                |         (
                |           SELECT ARRAY_AGG(STRUCT(
                |             category,
                |             frequency
                |           ))
                |           FROM (
                |             SELECT COUNT(*) AS frequency, $castedColumn AS category
                |             FROM $table
                |             GROUP BY $castedColumn
                |             ORDER BY frequency DESC
                |             LIMIT $maxCategories
                |           )
                |         ) AS categories""".stripMargin
    }
    sql
  }

  /**
   * Needs at least one Number property, because the final FROM names a CTE that is only built in
   * that case; tilesetSQL checks this before calling. The stats for each column are joined with
   * UNION ALL, giving one row per column.
   */
  private def numTilestatsAtZoom(zoom: Int): String = {
    val minPercentile = 3
    val maxPercentile = 20

    val numCols = properties.filter(p => p("type").str == "Number")

    var numColsCTEName = ""
    var numColsCTE = ""
    if (numCols.nonEmpty) {
      val numColStats = numCols
        .map(p => columnStatsExpr("__tiledata", p("name").str, p("type").str, minPercentile, maxPercentile))
        .mkString("\nUNION ALL\n")

      numColsCTEName = "__num_attributes"
      numColsCTE =
        s"""|, $numColsCTEName AS (
                       |    $numColStats
                       | )""".stripMargin
    }

    s"""| WITH __tiledata AS (
        |     SELECT *
        |     FROM $tmpTableName
        |     WHERE __resolution = $zoom
        | )
        | $numColsCTE
        | SELECT
        |   $zoom AS resolution,
        |   *
        | FROM $numColsCTEName""".stripMargin
  }

  /**
   * Same shape as numTilestatsAtZoom, but for every property whose type is not exactly Number. It
   * likewise needs at least one such property.
   */
  private def strTilestatsAtZoom(zoom: Int): String = {
    val minPercentile = 3
    val maxPercentile = 20

    val strCols = properties.filter(p => p("type").str != "Number")

    var strColsCTEName = ""
    var strColsCTE = ""
    if (strCols.nonEmpty) {
      val strColStats = strCols
        .map(p => columnStatsExpr("__tiledata", p("name").str, p("type").str, minPercentile, maxPercentile))
        .mkString("\nUNION ALL\n")

      strColsCTEName = "__str_attributes"
      strColsCTE =
        s"""|, $strColsCTEName AS (
                       |    $strColStats
                       | )""".stripMargin
    }

    s"""| WITH __tiledata AS (
        |     SELECT *
        |     FROM $tmpTableName
        |     WHERE __resolution = $zoom
        | )
        | $strColsCTE
        | SELECT
        |   $zoom AS resolution,
        |   *
        | FROM $strColsCTEName""".stripMargin
  }

  /**
   * Returns SQL fragments for name, legend and description, each an empty string literal unless
   * its key is given. It also returns an optional extra_metadata struct built from every other
   * key. For example, {"name":"A","team":"x"} yields 'A', '', '' and ", STRUCT('x' AS `team`) AS
   * extra_metadata".
   */
  private def processExtraMetadata(metadata: ujson.Obj): (String, String, String, String) = {
    var name: String = "''"
    var legend: String = "''"
    var description: String = "''"
    val extraMetadata = new StringBuilder
    metadata.obj.foreach {
      case ("name", value) =>
        name = s"'${value.str.replace("'", "\\'")}'"
      case ("legend", value) =>
        legend = s"'${value.str.replace("'", "\\'")}'"
      case ("description", value) =>
        description = s"'${value.str.replace("'", "\\'")}'"
      case (key, value) =>
        // Strings are quoted and escaped, numbers and booleans are inserted as literals, and null
        // becomes NULL. Any other JSON value, such as an array or object, is rendered to text and
        // stored as a string.
        val formattedValue = value match {
          case stringValue: Str => s"'${sqlStringContent(stringValue.str)}'"
          case otherValue: Num  => otherValue.toString()
          case otherValue: Bool => otherValue.toString()
          case Null             => "NULL"
          case otherValue       => s"'${sqlStringContent(otherValue.toString())}'"
        }
        extraMetadata.append(s"$formattedValue AS ${sqlIdentifier(key)},")
    }
    // dropRight(1) removes the trailing comma left by the last append.
    val extraMetadataString = if (extraMetadata.nonEmpty) {
      ", STRUCT(" + extraMetadata.result().dropRight(1) + ") AS extra_metadata"
    }
    else ""
    (name, legend, description, extraMetadataString)
  }

  /**
   * Emits the SELECT for the single metadata row, which has a NULL tile. Bounds and feature count
   * come from the temp rows at the input resolution. Per-resolution stats are merged per
   * attribute, and the input-resolution entry is keyed 'global'. The center zoom is resolutionMin
   * + ceil(max(log2(360/width), log2(180/height))), clamped to the resolution range. A 10° by 5°
   * box with range 0..10 gives ceil(5.17) = 6.
   */
  private def generateMetadata(): String = {
    var fields: String = ""
    if (properties.nonEmpty) {
      // Each vector_layers field maps a property name to its type as a string literal.
      fields = properties.map(obj => s"'${obj("type").str}' AS ${obj("name").str}").mkString(",")
    }

    val (metadataName, metadataLegend, metadataDescription, extraMetadata) = processExtraMetadata(options.extraMetadata)
    // A copy is taken so that jsonOptions itself is not changed when properties is replaced by the
    // resolved SQL.
    val updatedJsonOptions = ujson.copy(jsonOptions)
    updatedJsonOptions("properties") = propertiesSQL

    s"""|WITH __global_tmp_data AS (
        |    SELECT * FROM $tmpTableName WHERE __resolution = ${options.h3Resolution}
        |)
        |, __bbox AS (
        |    SELECT H3_BBOX(H3_BOUNDARYASWKB(__aggr)) AS rect
        |   FROM __global_tmp_data
        |)
        |, __global_metadata AS (
        |    SELECT
        |    ARRAY(
        |        MIN(rect[0]),
        |        MIN(rect[1]),
        |        MAX(rect[2]),
        |        MAX(rect[3])
        |    ) AS coords,
        |    (AVG(rect[0]) + AVG(rect[2])) / 2 AS xavg,
        |    (AVG(rect[1]) + AVG(rect[3])) / 2 AS yavg,
        |    COUNT(*) AS featurecount
        |    FROM __bbox
        |)
        |, __num_attributes AS (
        |    SELECT
        |    STRUCT(
        |      attribute,
        |      type,
        |      AVG(avg) AS avg,
        |      SUM(sum) AS sum,
        |      MIN(min) AS min,
        |      MAX(max) AS max,
        |      MAP_FROM_ENTRIES(
        |        ARRAY_AGG(
        |          STRUCT(
        |            CASE
        |            WHEN resolution = ${options.h3Resolution} THEN 'global'
        |            ELSE resolution
        |            END
        |            AS resolution,
        |            quantiles
        |         )
        |       )
        |     ) AS quantiles
        |   ) num_attribute
        |  FROM $numTilestatsTmpTableName
        |  GROUP BY attribute, type
        |)
        |, __str_attributes AS (
        |    SELECT
        |    STRUCT(
        |      attribute,
        |      type,
        |      MAP_FROM_ENTRIES(
        |        ARRAY_AGG(
        |          STRUCT(
        |            CASE
        |            WHEN resolution = ${options.h3Resolution} THEN 'global'
        |            ELSE resolution
        |            END
        |            AS resolution,
        |            categories
        |         )
        |       )
        |     ) AS categories
        |   ) str_attribute
        |  FROM $strTilestatsTmpTableName
        |  GROUP BY attribute, type
        |)
        |,__num_attributes_collect AS (
        |    SELECT COLLECT_LIST(num_attribute) AS num_attributes
        |    FROM __num_attributes
        |)
        |,__str_attributes_collect AS (
        |    SELECT COLLECT_LIST(str_attribute) AS str_attributes
        |    FROM __str_attributes
        |)
        |, __layer AS (
        |SELECT
        |  STRUCT (
        |    'default' AS layer,
        |    featurecount AS count,
        |    (ARRAY_SIZE(num_attributes) + ARRAY_SIZE(str_attributes)) AS attributecount,
        |    num_attributes,
        |    str_attributes,
        |    str_attributes AS attributes
        |  ) layer
        |FROM __num_attributes_collect, __str_attributes_collect, __global_metadata
        |)
        |, __tilestats AS (
        |  SELECT STRUCT(
        |    1 AS layercount,
        |    COLLECT_LIST(layer) AS layers
        |  ) tilestats
        |  FROM __layer
        |)
        |SELECT
        |    NULL AS TILE,
        |    JSON_MERGE_ATTRS(TO_JSON(STRUCT(
        |        ARRAY_JOIN(coords, ',') AS bounds,
        |        ARRAY_JOIN(
        |          ARRAY(
        |            xavg,
        |            yavg,
        |            GREATEST(
        |            LEAST(
        |                CASE
        |                    WHEN coords[2] = coords[0] OR coords[3] = coords[1] OR
        |                    ${options.resolutionMin} = ${options.resolutionMax} THEN ${options.resolutionMax}
        |                    ELSE ${options.resolutionMin} + CEIL(GREATEST(LOG(360 / ABS(coords[2] - coords[0])) / LOG(2), LOG(180 / ABS(coords[3] - coords[1])) / LOG(2)))
        |                END,
        |                ${options.resolutionMax}
        |            ),
        |            ${options.resolutionMin}
        |            )
        |          ),',') AS center,
        |        ${options.resolutionMin} AS minresolution,
        |        ${options.resolutionMax} AS maxresolution,
        |        ${options.aggregationResolution} AS aggregation_resolution,
        |        'h3' AS spatial_index,
        |        tilestats,
        |        array(
        |            STRUCT(
        |              'default' AS id,
        |              STRUCT(
        |                $fields
        |              ) AS fields
        |            )
        |        ) AS vector_layers,
        |     '$version' AS version,
        |     'aggregation' AS tileset_type,
        |     STRUCT(
        |       $metadataName AS name,
        |       $metadataDescription AS description,
        |       $metadataLegend AS legend
        |       $extraMetadata
        |     ) AS metadata,
        |     current_timestamp() AS created_at,
        |     current_timestamp() AS updated_at,
        |     STRUCT(
        |       '${sqlStringContent(input)}' AS input,
        |       '${sqlStringContent(output)}' AS output,
        |       '${sqlStringContent(updatedJsonOptions.render())}' AS options
        |     ) AS generator_options
        |   ))) AS data
        |FROM __global_metadata, __tilestats""".stripMargin
  }

  /**
   * Returns the whole script as one string of semicolon-terminated statements, and the caller must
   * run them in order.
   */
  def tilesetSQL(): String = {
    var sql = createOutputTable()
    // These filters use the same exact Number test as the stats generators, so each stats INSERT
    // is only emitted when its generator has columns to work on.
    val strCols = properties.filter(p => p("type").str != "Number")
    val numCols = properties.filter(p => p("type").str == "Number")

    sql = s"""|$sql
              |${createTmpTableQuery()}""".stripMargin

    // Zooms to aggregate
    sql = options.resolutionMin.to(options.resolutionMax).foldLeft(sql)((sql, zoom) => {
      // One INSERT is added for every zoom from resolutionMin to resolutionMax inclusive.
      s"""|$sql
          |INSERT INTO $tmpTableName (
          |  ${tilesAtZoom(zoom)}
          |);""".stripMargin
    })

    // The copy into the output runs before the input-resolution rows are added. Those rows reach
    // the output only when h3Resolution lies inside the zoom range.
    sql = s"""|${sql}
            |INSERT INTO $output (
            |  ${addTilesQuery()}
            |);""".stripMargin

    // Tiles at the input resolution, used for the global metadata
    sql = s"""|${sql}
            |INSERT INTO $tmpTableName (
            |  ${tilesAtZoom(options.h3Resolution)}
            |);""".stripMargin

    // The stats tables are created after the tile rows exist, because the stats queries read the
    // temp table.
    sql = s"""|${sql}
                  |${createNumTilestatsTmpTableQuery()}""".stripMargin

    sql = s"""|${sql}
                  |${createStrTilestatsTmpTableQuery()}""".stripMargin

    // Per-zoom stats appear in the metadata as extra quantile or category entries keyed by
    // resolution.
    if (options.perLevelMetadata) {
      // Zooms to calculate metadata
      if (numCols.nonEmpty) sql = options.resolutionMin.to(options.resolutionMax).foldLeft(sql)((sql, zoom) => {
        s"""|$sql
                |INSERT INTO $numTilestatsTmpTableName (
                |  ${numTilestatsAtZoom(zoom)}
                |);""".stripMargin
      })

      if (strCols.nonEmpty) sql = options.resolutionMin.to(options.resolutionMax).foldLeft(sql)((sql, zoom) => {
        s"""|$sql
                |INSERT INTO $strTilestatsTmpTableName (
                |  ${strTilestatsAtZoom(zoom)}
                |);""".stripMargin
      })
    }

    // Input-resolution stats are emitted whether or not perLevelMetadata is set, and later become
    // the 'global' entries.
    if (numCols.nonEmpty) {
      sql = s"""|${sql}
              |INSERT INTO $numTilestatsTmpTableName (
              |  ${numTilestatsAtZoom(options.h3Resolution)}
              |);""".stripMargin
    }

    if (strCols.nonEmpty) {
      sql = s"""|$sql
                |INSERT INTO $strTilestatsTmpTableName (
                |  ${strTilestatsAtZoom(options.h3Resolution)}
                |);""".stripMargin
    }

    // The metadata row must come after every stats INSERT, since generateMetadata aggregates both
    // stats tables.
    sql = s"""|${sql}
              |INSERT INTO $output (
              | ${generateMetadata()}
              |);""".stripMargin

    // The temp tables are dropped last because the metadata query still reads all three.
    sql = s"""|${sql}
              |DROP TABLE IF EXISTS $tmpTableName;""".stripMargin

    sql = s"""|${sql}
              |DROP TABLE IF EXISTS $numTilestatsTmpTableName;""".stripMargin

    sql = s"""|${sql}
              |DROP TABLE IF EXISTS $strTilestatsTmpTableName;""".stripMargin

    sql
  }
}
