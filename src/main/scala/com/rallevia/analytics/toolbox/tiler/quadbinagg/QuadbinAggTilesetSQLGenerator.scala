/*
 * Builds, as one text value, a multi-statement SQL script that turns a table of quadbin cells into
 * an aggregated tileset table: one JSON row per aggregated cell per zoom, plus one metadata row
 * with a null tile. The constructor parses and validates the options, then resolves each
 * property's name, formula and type against the input table through the Spark session. It also
 * derives three working table names from the output name. tilesetSQL then concatenates statements
 * in a fixed order: create tables, insert tiles per zoom, copy them to the output, insert
 * input-resolution rows, compute per-level and global statistics, write the metadata row and drop
 * the working tables. Nothing here executes SQL; every private method only returns text.
 */
package com.rallevia.analytics.toolbox.tiler.quadbinagg

import com.rallevia.analytics.toolbox.tiler.TilerUtils
import org.apache.spark.sql.SparkSession
import ujson.Value

/**
  * Generator for Quadbin aggregation tilesets
  */
case class QuadbinAggTilesetSQLGenerator(input: String, output: String, jsonOptions: Value) {

  /**
   * Written verbatim into the metadata row's version field.
   */
  private val version = "0.1.0"
  private val options = new QuadbinAggTilesetOptions(jsonOptions)
  // Validation runs before the properties are resolved, so getVariables only ever sees options
  // that passed the check.
  QuadbinAggTilesetOptions.validateOptions(options)
  /**
   * Each (name, formula, type) triple is wrapped as a ujson object, and later methods read it back
   * by the keys "name", "formula" and "type". Construction needs a Spark session that getOrCreate
   * can return.
   */
  private val properties = TilerUtils
    .getVariables(input, options.propertiesSQL, SparkSession.builder().getOrCreate())
    .map({ case (name, formula, _type) => ujson.Obj(
      "name" -> name,
      "formula" -> formula,
      "type" -> _type
    )})

  // "formula AS name, ..." part of the query
  private val propertiesSQL = properties
    .map(property => s"${property.obj("formula").str} AS ${property.obj("name").str}")
    .mkString(", ")

  // Temporary tables, names are derived from the output tileset's name

  // This table contains tiledata as it's being generated
  private val tmpTableName = processTableName(output, "xx__carto_tmp_")
  // This table contains tilestats for numeric columns as they're being generated
  private val numTilestatsTmpTableName = processTableName(output, "xx__carto_tmp_num_tilestats_")
  // This table contains tilestats for string columns as they're being generated
  private val strTilestatsTmpTableName = processTableName(output, "xx__carto_tmp_str_tilestats_")

  /**
   * Prefixes only the table part of a three-part name, e.g. "cat.sch.tiles" with "xx__carto_tmp_"
   * gives "cat.sch.xx__carto_tmp_tiles". A name whose parts contain dots splits into more than
   * three pieces and is rejected by the fallback case.
   */
  private def processTableName(outputTableName: String, tablePrefix: String) =
    outputTableName.split('.') match {
    case Array(outputDb, outputSchema, outputTable) =>
      // Catches forms such as "cat..tiles" that split into three pieces but leave one of them
      // empty.
      if (Seq(outputDb, outputSchema, outputTable).exists(_.isEmpty)) {
        throw new IllegalArgumentException(
          s"""Invalid output table name "$outputTableName". It must have the form "CATALOG.SCHEMA.TABLE"""")
      }
      // Backticks are stripped and re-added around prefix plus name, so "cat.sch.`my tiles`"
      // becomes "cat.sch.`xx__carto_tmp_my tiles`" with the prefix inside the quoting.
      if (outputTable.contains("`")) {
        val correctedOutputTable = outputTable.replace("`", "")
        s"$outputDb.$outputSchema.`$tablePrefix${correctedOutputTable}`"
      } else s"$outputDb.$outputSchema.$tablePrefix$outputTable"
    case _ => throw new IllegalArgumentException(
      s"""Invalid output table name "$outputTableName". It must have the form "CATALOG.SCHEMA.TABLE"""")
  }

  /**
   * Backslashes are doubled before quotes are escaped; in the reverse order the backslash added
   * for each quote would itself be doubled. Example: it's becomes 'it\'s'.
   */
  private def sqlStringLiteral(value: String): String =
    "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'"

  /**
   * Doubles embedded backticks, so a`b becomes `a``b`.
   */
  private def sqlIdentifier(value: String): String =
    "`" + value.replace("`", "``") + "`"

  /**
   * Working table for tile rows: tile id, zoom and hex feature id, then one column per property.
   * Property types are matched case-insensitively: boolean maps to BOOLEAN, number to DOUBLE and
   * anything else to STRING.
   */
  private def createTmpTableQuery(): String = {
    var propertiesSQL = ""
    // The leading comma is added only when properties exist, so the column list never ends with a
    // dangling comma.
    if (properties.nonEmpty) {
      propertiesSQL = "," + properties.map(obj => {
        val propName = obj.obj("name").str
        val propType = obj.obj("type").str
        val propTypeSQL = (propType.toLowerCase) match {
          case "boolean" => s"$propName BOOLEAN"
          case "number" => s"$propName DOUBLE"
          case _ => s"$propName STRING"
        }
        propTypeSQL
      }).mkString(",\n ")
    }
    // Dropping first lets a rerun start from an empty working table.
    s"""|DROP TABLE IF EXISTS $tmpTableName;
        |CREATE TABLE $tmpTableName (
        |  __tile BIGINT,
        |  __resolution BIGINT,
        |  __aggr STRING
        |  $propertiesSQL
        |);""".stripMargin
  }

  /**
   * One row per resolution and numeric attribute; quantiles maps a quantile count, as text, to its
   * breakpoints.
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
   * One row per resolution and non-numeric attribute, holding its most frequent values with their
   * counts.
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
    // Without the replace option no drop is emitted, so an already existing output table makes the
    // CREATE TABLE statement fail.
    val dropIfExists = if (options.replace) s"DROP TABLE IF EXISTS $output;" else ""
    s"""|$dropIfExists
        |CREATE TABLE $output (
        |    tile BIGINT,
        |    data STRING
        |);""".stripMargin
  }

  /**
   * Aggregates input cells to a finer level than the tile. Example: input resolution 12,
   * aggregation resolution 6, zoom 4 gives level min(10, 12) = 10; cells go to their level-10
   * parent and tiles to that parent's level-4 parent.
   */
  private def tilesAtZoom(zoom: Int): String = {
    // Columns that we are going to select
    var columns = ""
    // Property formulas
    var formulas = ""
    if (properties.nonEmpty) {
      columns = ", " + properties.map(_.obj("name").str).mkString(",")
      formulas = ", " + propertiesSQL
    }

    // Resolution of input table
    val inputResolution = options.quadbinResolution
    // Resolution of grouped features
    val aggregationLevel = math.min(zoom + options.aggregationResolution, inputResolution)
    // When the level reaches the input resolution, e.g. zoom 8 gives min(14, 12) = 12, the raw
    // column is grouped directly without a parent lookup.
    val aggr = if (inputResolution == aggregationLevel) {
      options.quadbinColumn
    } else {
      s"QUADBIN_TOPARENT(${options.quadbinColumn}, $aggregationLevel)"
    }
    // At the input resolution the aggregated cell is itself the tile.
    val tile = if (inputResolution == zoom) {
      "aggr"
    } else {
      s"QUADBIN_TOPARENT(aggr, $zoom)"
    }
    // The hex form of the aggregated cell id becomes the feature id stored in __aggr.
    val id = "HEX(aggr)"

    // Formulas are selected next to GROUP BY aggr, so each formula has to be valid under that
    // grouping, normally an aggregate expression.
    s"""|WITH aggregated AS(
        |  SELECT $aggr AS aggr
        |  $formulas
        |  FROM $input
        |  GROUP BY aggr
        |)
        |SELECT
        |  $tile AS __tile,
        |  $zoom AS __resolution,
        |  $id AS __aggr
        |  $columns
        |FROM
        |  aggregated""".stripMargin
  }

  /**
   * Reads every row present in the working table when it runs. tilesetSQL places it before the
   * input-resolution insert, so only per-zoom rows reach the output, each as JSON of the form
   * {"id": ..., "properties": {...}}.
   */
  private def addTilesQuery(): String = {
    val propertiesObject = s"STRUCT(${properties.map(_.obj("name").str).mkString(",")})"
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
   * Builds one SELECT of statistics for a single column. Type labels are compared case-sensitively
   * here, so only exactly "Number" takes the numeric branch.
   */
  private def columnStatsExpr(
                               table: String,
                               column: String,
                               attributeType: String,
                               minPercentile: Int,
                               maxPercentile: Int
                             ): String = {
    if (attributeType == "Number") {
      // For each quantile count n from minPercentile to maxPercentile, n-1 evenly spaced
      // breakpoints are collected; with 3 to 20 that gives 18 map entries.
      var percentiles = Array.empty[String]
      // Iterates from min. quantiles to max. quantiles capturing quantile "breakPoints", i.e:
      // The 0.5 breakpoint for 2-quantiles (the median), or the 0.25, 0.5, 0.75 breakpoints for 4-quantiles (the quartiles), etc
      for (n <- minPercentile to maxPercentile) {
        // For n = 4 this gives v = 0, 1, 2, i.e. fractions 0.25, 0.5 and 0.75.
        val breakPoints = (0 until n-1)
          .map(v => (v+1).toFloat/n)
          .map(v => s"PERCENTILE_APPROX($column, ${v})")
          .mkString(",")
        // Produces a map entry such as '4', ARRAY(PERCENTILE_APPROX(col, 0.25), ...) keyed by n as
        // text.
        percentiles = percentiles :+ s"'$n', ARRAY($breakPoints)"
      }
      // The attribute label is escaped as a literal, while the column name is placed in the SQL as
      // given.
      s"""| SELECT ${sqlStringLiteral(column)} AS attribute,
                |   '$attributeType' AS type,
                |   MIN($column) AS min,
                |   MAX($column) AS max,
                |   AVG($column) AS avg,
                |   SUM($column) AS sum,
                |   MAP(${percentiles.mkString(",")}) AS quantiles
                | FROM $table""".stripMargin
    } else {
      // Only the ten most frequent values are kept; the order among equal frequencies is left to
      // the engine.
      val maxCategories = 10
      // For non-string non-numeric columns (date, boolean, etc.) cast them to string
      var castedColumn = column
      // Any type other than "String" is cast so that every category column is text.
      if (attributeType != "String") castedColumn = s"CAST($column AS STRING)"
      // The scalar subquery folds the top values into one array of (category, frequency) structs
      // per attribute.
      s"""| SELECT ${sqlStringLiteral(column)} AS attribute,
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
  }

  /**
   * Computes statistics for all numeric properties over the working-table rows of a single
   * resolution; tilesetSQL calls it only when numeric properties exist.
   */
  private def numTilestatsAtZoom(zoom: Int): String = {
    // From N-quantiles to M-quantiles
    val (minPercentile, maxPercentile) = (3, 20)

    // Numeric columns
    val numCols = properties.filter(p => p.obj("type").str == "Number")
    var numColsCTEName = ""
    var numColsCTE = ""
    if (numCols.nonEmpty) {
      // One SELECT per numeric column, joined with UNION ALL into one row per column.
      val numColStats = numCols.map(p => columnStatsExpr("__tiledata", p.obj("name").str, p.obj("type").str, minPercentile, maxPercentile)).mkString("\nUNION ALL\n")
      numColsCTEName = "__num_attributes"
      numColsCTE = s"""|, $numColsCTEName AS (
                       |    $numColStats
                       | )""".stripMargin
    }

    // NOTE: we know zoom is resolution as we are iterating over ZoomLevels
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
   * Same shape as numTilestatsAtZoom for every property whose type is not "Number"; each row keeps
   * its own type label.
   */
  private def strTilestatsAtZoom(zoom: Int): String = {
    // From N-quantiles to M-quantiles
    val (minPercentile, maxPercentile) = (3, 20)

    // String column (also for non-string non-numeric columns cast to string)
    val strCols = properties.filter(p => p.obj("type").str != "Number")
    var strColsCTEName = ""
    var strColsCTE = ""
    if (strCols.nonEmpty) {
      val strColStats = strCols.map(p => columnStatsExpr("__tiledata", p.obj("name").str, p.obj("type").str, minPercentile, maxPercentile)).mkString("\nUNION ALL\n")
      strColsCTEName = "__str_attributes"
      strColsCTE = s"""|, $strColsCTEName AS (
                       |    $strColStats
                       | )""".stripMargin
    }

    // NOTE: we know zoom is resolution as we are iterating over ZoomLevels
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
   * Splits the user metadata object. name, legend and description become separate literals that
   * default to the empty SQL string. Every other key becomes a field of an extra_metadata struct.
   */
  private def processExtraMetadata(metadata: ujson.Obj) = {
    var metadataName = "''"
    var metadataLegend = "''"
    var metadataDescription = "''"
    val extraMetadata = new StringBuilder
    // Example: {"name": "Roads", "owner": "ops", "zoomHint": 5} yields name 'Roads' and ",
    // STRUCT('ops' AS `owner`,5 AS `zoomHint`) AS extra_metadata".
    metadata.obj.foreach({ case (key, value) => (key, value) match {
      case ("name", name) => metadataName = sqlStringLiteral(name.str)
      case ("legend", legend) => metadataLegend = sqlStringLiteral(legend.str)
      case ("description", description) => metadataDescription = sqlStringLiteral(description.str)
      case (key, value: ujson.Str) => extraMetadata.append(s"${sqlStringLiteral(value.str)} AS ${sqlIdentifier(key)},")
      // Objects and arrays are stored as their JSON text inside a string literal.
      case (key, value @ (_: ujson.Obj | _: ujson.Arr)) => extraMetadata.append(s"${sqlStringLiteral(value.toString())} AS ${sqlIdentifier(key)},")
      // Numbers, booleans and null are inserted as their JSON text, which SQL reads as the
      // matching literal.
      case (key, value) => extraMetadata.append(s"${value.toString()} AS ${sqlIdentifier(key)},")
    }})
    val extraMetadataString = if (extraMetadata.nonEmpty) {
      // dropRight(1) removes the comma appended after the last field.
      s", STRUCT(${extraMetadata.result().dropRight(1)}) AS extra_metadata"
    } else ""
    (metadataName, metadataLegend, metadataDescription, extraMetadataString)
  }

  /**
   * Builds the single metadata row. Bounds, centre and feature count come only from working-table
   * rows at the input resolution, and statistics come from the two tilestats tables.
   */
  private def generateMetadata(): String = {
    // Vector layer fields
    var fields = ""
    if (properties.nonEmpty) {
      // Each vector-layer field is the property's type label, aliased by the property name.
      fields = properties.map(v => s"'${v.obj("type").str}' AS ${v.obj("name").str}").mkString(",")
    }

    val (metadataName, metadataLegend, metadataDescription, extraMetadata) = processExtraMetadata(options.extraMetadata)

    // A copy is edited so that jsonOptions stays unchanged; the stored options carry the resolved
    // "formula AS name" list in place of the given properties.
    val updatedJsonOptions = ujson.copy(jsonOptions)
    updatedJsonOptions("properties") = propertiesSQL

    // In the statistics maps, rows at the input resolution are keyed 'global'. The centre zoom is
    // minresolution plus ceil(log2 of 360/width or 180/height), clamped to the range; e.g. a 3.6
    // by 1.8 degree box gives ceil(6.64) = 7. A flat box or equal min and max uses maxresolution.
    s"""|WITH __global_tmp_data AS (
        |    SELECT * FROM $tmpTableName WHERE __resolution = ${options.quadbinResolution}
        |)
        |, __bbox AS (
        |    SELECT quadbin_bbox(__tile) AS rect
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
        |            WHEN resolution = ${options.quadbinResolution} THEN 'global'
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
        |            WHEN resolution = ${options.quadbinResolution} THEN 'global'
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
        |        'quadbin' AS spatial_index,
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
        |       ${sqlStringLiteral(input)} AS input,
        |       ${sqlStringLiteral(output)} AS output,
        |       ${sqlStringLiteral(updatedJsonOptions.render())} AS options
        |     ) AS generator_options
        |   ))) AS data
        |FROM __global_metadata, __tilestats""".stripMargin
  }

  /**
    * Returns the SQL query that generates a quadbin aggregation tileset
    */
  def tilesetSQL: String = {
    // Statement order matters: tables must exist before inserts, and statistics must be filled
    // before the metadata row reads them.
    var sql = createOutputTable()

    // String columns (also for non-string non-numeric columns cast to string)
    val strCols = properties.filter(p => p.obj("type").str != "Number")
    // Numeric columns
    val numCols = properties.filter(p => p.obj("type").str == "Number")

    sql =
      s"""|$sql
              |${createTmpTableQuery()}""".stripMargin

    // Generate tiles from min zoom to max zoom
    sql = (options.resolutionMin to options.resolutionMax)
      .foldLeft(sql)((sql, zoom) => {
        // One INSERT per zoom, both ends of the resolution range included.
        s"""|$sql
            |INSERT INTO $tmpTableName (
            |  ${tilesAtZoom(zoom)}
            |);""".stripMargin
      })

    // Generate tiledata results
    sql =
      // Must come before the input-resolution insert below, since addTilesQuery copies every
      // working-table row present at this point.
      s"""|$sql
              |INSERT INTO $output (
              |  ${addTilesQuery()}
              |);""".stripMargin

    // Generate features at the input quadbin resolution, used for the global tilestats and metadata
    sql =
      // These rows are tagged with the input resolution and feed only the global bounds, feature
      // count and statistics.
      s"""|$sql
              |INSERT INTO $tmpTableName (
              |  ${tilesAtZoom(options.quadbinResolution)}
              |);""".stripMargin

    // Calculate tilestats
    sql =
      // Both statistics tables are created even when no column of that kind exists, so
      // generateMetadata always has tables to read.
      s"""|$sql
              |${createNumTilestatsTmpTableQuery()}""".stripMargin
    sql =
      s"""|$sql
              |${createStrTilestatsTmpTableQuery()}""".stripMargin

    // Without per-level metadata, each attribute's quantiles or categories map holds only the
    // 'global' entry.
    if (options.perLevelMetadata) {
      // Generate tilestats for numeric columns
      if (numCols.nonEmpty) {
        sql = (options.resolutionMin to options.resolutionMax)
          .foldLeft(sql)((sql, zoom) => {
            s"""|$sql
                  |INSERT INTO $numTilestatsTmpTableName (
                  |  ${numTilestatsAtZoom(zoom)}
                  |);""".stripMargin
          })
      }

      // Generate tilestats for string columns
      if (strCols.nonEmpty) {
        sql = (options.resolutionMin to options.resolutionMax)
          .foldLeft(sql)((sql, zoom) => {
            s"""|$sql
                  |INSERT INTO $strTilestatsTmpTableName (
                  |  ${strTilestatsAtZoom(zoom)}
                  |);""".stripMargin
          })
      }
    }

    // Generate global tilestats for numeric columns
    if (numCols.nonEmpty) {
      // Stored at the input resolution, which generateMetadata relabels as 'global'.
      sql =
        s"""|$sql
                                    |INSERT INTO $numTilestatsTmpTableName (
                                    |  ${numTilestatsAtZoom(options.quadbinResolution)}
                                    |);""".stripMargin
    }

    // Generate global tilestats for string columns
    if (strCols.nonEmpty) {
      sql =
        s"""|$sql
                                    |INSERT INTO $strTilestatsTmpTableName (
                                    |  ${strTilestatsAtZoom(options.quadbinResolution)}
                                    |);""".stripMargin
    }

    // Generate global metadata rows
    sql =
      // Inserted last, after all statistics rows are written; its TILE value is NULL.
      s"""|$sql
              |INSERT INTO $output (
              | ${generateMetadata()}
              |);""".stripMargin

    // Drop tmp tables
    sql =
      // If an earlier statement fails, these tables remain until the next run's DROP IF EXISTS
      // statements remove them.
      s"""|$sql
          |DROP TABLE IF EXISTS $tmpTableName;""".stripMargin
    sql =
      s"""|$sql
          |DROP TABLE IF EXISTS $numTilestatsTmpTableName;""".stripMargin
    sql =
      s"""|$sql
          |DROP TABLE IF EXISTS $strTilestatsTmpTableName;""".stripMargin

    // Statements are separated by semicolons; running them in order is left to the caller.
    sql
  }
}
