/*
 * Builds one multi-statement Spark SQL script that turns a table of point geometries into an
 * aggregated, gzipped vector-tile set plus a metadata row. Construction parses and validates the
 * JSON options, then resolves the property formulas against the active Spark session into
 * `properties` and `propertiesSQL`, which the tile and metadata builders share. `tilesetSQL` joins
 * the statements in the order they must run: a temporary view with 32-bit tile coordinates for
 * each point, the output table, one INSERT per zoom level, an INSERT of the metadata row, and
 * finally a drop of the view. Every INSERT reads the view, so it has to exist before them.
 */
package com.rallevia.analytics.toolbox.tiler.pointagg

import com.rallevia.analytics.toolbox.tiler.TilerUtils
import org.apache.spark.sql.SparkSession
import scala.math.pow
import ujson.Value

case class PointAggTilesetSQLGenerator(input: String, output: String, jsonOptions: Value) {

  private val version = "0.1.0"
  private val options = new PointAggTilesetOptions(jsonOptions)
  // Validation runs during construction, so bad options throw before any SQL is built.
  PointAggTilesetOptions.validateOptions(options)

  /**
   * `getVariables` yields (name, formula, type) triples; `getOrCreate` starts a Spark session if
   * none is running. The triples are kept as JSON objects so the same list can feed SELECT
   * clauses, tile property structs and metadata fields.
   */
  private val properties = TilerUtils.getVariables(
    input,
    options.propertiesSQL,
    SparkSession.builder().getOrCreate()).map {
      case (name, formula, t) =>
        ujson.Obj(
          "name" -> name,
          "formula" -> formula,
          "type" -> t
        )
    }

  /**
   * Gives "formula AS name" pairs joined by commas, or an empty string when there are no
   * properties. It is reused in the aggregation SELECT and written back into the options stored in
   * the metadata.
   */
  private val propertiesSQL = properties.map(obj => s"""${obj("formula").str} AS ${obj("name").str}""").mkString(", ")

  private val tmpTableName = processTableName(output, "__carto_tmp_")

  /**
   * Requires exactly three non-empty dot-separated parts, and keeps only the table part under the
   * prefix. For example "cat.sch.points" gives "__carto_tmp_points", and "cat.sch.`pts`" gives
   * "`__carto_tmp_pts`". "a..c" fails the empty check, and "a.b." splits into two parts and fails
   * the length check.
   */
  private def processTableName(outputTableName: String, tablePrefix: String): String = {
    val parts = outputTableName.split('.')
    if (parts.length != 3) {
      throw new IllegalArgumentException(s"""Invalid output table name "$outputTableName". It must have the form "CATALOG.SCHEMA.TABLE"""")
    }

    val Array(outputDb, outputSchema, outputTable) = parts

    if (outputDb.isEmpty || outputSchema.isEmpty || outputTable.isEmpty) {
      throw new IllegalArgumentException(s"""Invalid output table name "$outputTableName". It must have the form "CATALOG.SCHEMA.TABLE"""")
    }

    if (outputTable.contains("`")) {
      val correctedOutputTable = outputTable.replace("`", "")
      return s"`${tablePrefix}${correctedOutputTable}`"
    }

    s"${tablePrefix}${outputTable}"
  }

  /**
   * Properties typed "String" are cast explicitly so the JSON struct gets string values; all other
   * types are referenced by name as they are.
   */
  private def getPropertyName(property: ujson.Value): String = {
    if (property("type").str == "String") {
      s"""CAST(${property("name").str} AS STRING) AS ${property("name").str}"""
    }
    else {
      property("name").str
    }
  }

  /**
   * Maps longitude linearly and clamped latitude through Web Mercator onto 0..2^32. Longitude 0
   * and latitude 0 both give 2^31. Latitude is capped at ±89 so LN(TAN(...)) stays finite, and y
   * is clamped to 2^32-1. Rows with a null geometry are left out.
   */
  private def createTmpTableQuery(): String = {
    s"""|DROP TABLE IF EXISTS $tmpTableName;
        |CREATE TEMPORARY VIEW $tmpTableName AS
        |SELECT *,
        |  CAST(FLOOR(SHIFTLEFT(1L,32) * ((ST_X(${options.geomColumn}) / 360) + 0.5)) AS BIGINT) AS __carto_x,
        |  GREATEST(0,
        |           LEAST(CAST(SHIFTLEFT(1L,32) - 1 AS BIGINT),
        |                 CAST(FLOOR(SHIFTLEFT(1L,32) * ((-(LN(TAN(PI()/4 + RADIANS(GREATEST(-89, LEAST(89, ST_Y(${options.geomColumn}))))/2)) / (2*PI()))) + 0.5)) AS BIGINT)
        |           )
        |         ) AS __carto_y
        |FROM $input
        |WHERE ${options.geomColumn} IS NOT NULL
        |ORDER BY RAND();""".stripMargin
  }

  private def createOutputTable(): String = {
    // Without `replace`, any existing output table is kept, and the plain CREATE TABLE then fails
    // on it.
    val dropIfExists = if (options.replace) s"DROP TABLE IF EXISTS $output;" else ""

    s"""|$dropIfExists
        |CREATE TABLE $output (
        |    z INT,
        |    x INT,
        |    y INT,
        |    data BINARY
        |);""".stripMargin
  }

  /**
   * Chooses the point that stands for each aggregated cell. "cell-centroid" inverts the coordinate
   * mapping at level z+resolution. For example, with z=0 and resolution 8, the cell is
   * __carto_x>>24 and its longitude is 180*(2*(cell+0.5)/256-1). Any other value raises a Scala
   * MatchError.
   */
  private def placement(): String = {
    options.aggregationPlacement match {
      case "features-any" => s"ANY_VALUE(ST_GEOMFROMWKB(${options.geomColumn})) AS ${options.geomColumn}"
      case "features-centroid" => s"ST_POINT(AVG(ST_X(ST_GEOMFROMWKB(${options.geomColumn}))), AVG(ST_Y(ST_GEOMFROMWKB(${options.geomColumn})))) AS ${options.geomColumn}"
      case "cell-centroid" =>
        s"""|    ST_POINT(
                                  |      180 * (2.0 * (shiftright(__carto_x, 32 - __tiles.z - ${options.aggregationResolution}) + 0.5) / SHIFTLEFT(1L, __tiles.z + ${options.aggregationResolution}) - 1),
                                  |      360 * (ATAN(EXP(-(2.0 * (shiftright(__carto_y, 32 - __tiles.z - ${options.aggregationResolution}) + 0.5) / SHIFTLEFT(1L, __tiles.z + ${options.aggregationResolution}) - 1) * PI())) / PI() - 0.25)
                                  |    ) AS ${options.geomColumn}""".stripMargin
    }
  }

  /**
   * Enumerates all 2^zoom × 2^zoom tiles, so zoom 3 gives 64 tiles and the cross join grows as
   * 4^zoom. Each point's coordinate is shifted down to zoom+resolution bits to find its cell, and
   * then by a further resolution bits to find its tile. With zoom 2 and resolution 8, the cell is
   * __carto_x>>22 (0..1023) and the tile is cell>>8. Grouping by the cell yields one row per
   * non-empty cell.
   */
  private def aggregationCTE(zoom: Int) = {
    val n = pow(2, zoom).toInt

    var formulas = ""
    if (properties.nonEmpty) {
      formulas = ", " + propertiesSQL
    }

    s"""|__indices AS (
        |    SELECT id as i FROM RANGE($n)
        |), __tiles AS (
        |    SELECT ${zoom} AS z, xi.i AS x, yi.i AS y
        |    FROM __indices xi, __indices yi
        |    ORDER BY z, x, y
        |)
        |, __aggregated_points AS (
        |    SELECT
        |    __tiles.z, __tiles.x, __tiles.y,
        |    ${placement()}
        |    ${formulas}
        |    FROM __tiles, $tmpTableName
        |    WHERE
        |      shiftright(shiftright(__carto_x, 32 - __tiles.z - ${options.aggregationResolution}), ${options.aggregationResolution}) = __tiles.x AND
        |      shiftright(shiftright(__carto_y, 32 - __tiles.z - ${options.aggregationResolution}), ${options.aggregationResolution}) = __tiles.y
        |    GROUP BY
        |      __tiles.z, __tiles.x, __tiles.y, shiftright(__carto_x, 32 - __tiles.z - ${options.aggregationResolution}), shiftright(__carto_y, 32 - __tiles.z - ${options.aggregationResolution})
        |)""".stripMargin
  }

  private def tilesAtZoom(zoom: Int): String = {
    // With no properties this becomes TO_JSON(STRUCT()), so every feature still gets a properties
    // object.
    val propertiesObject = s"""TO_JSON(STRUCT(${properties.map(getPropertyName).mkString(",")}))"""

    // Produces one row per tile. Its aggregated points are collected into a GeoJSON
    // FeatureCollection, encoded as MVT with the configured buffer and extent, then gzipped. Each
    // feature id is derived from the geometry's WKT.
    s"""|WITH ${aggregationCTE(zoom)}
        |SELECT
        |    z as z,
        |    x as x,
        |    y as y,
        |    GZIP_ENCODE(
        |      GEOJSON_TO_MVT(
        |        z,
        |        x,
        |        y,
        |        GEOJSON_CREATE_FEATURECOLLECTION(
        |          COLLECT_LIST(
        |            GeoJSON_Create_Feature(
        |              WKT_TO_ID(ST_ASWKT(${options.geomColumn})),
        |              ST_ASGEOJSON(${options.geomColumn}),
        |              $propertiesObject
        |            )
        |          )
        |        ),
        |        ${options.tileBuffer},
        |        ${options.tileExtent}
        |      )
        |    ) AS data
        |FROM __aggregated_points
        |GROUP BY z, x, y""".stripMargin
  }

  /**
   * Numeric columns get min, max, avg and sum, plus a map from each bucket count n to its n-1
   * approximate break points at i/n. For n=3 these are the 0.333… and 0.666… percentiles, and n
   * runs from minPercentile to maxPercentile. Every other type gets its 10 most frequent values,
   * counted in a subquery over `table`.
   */
  private def columnStatsExpr(table: String, column: String, attributeType: String, minPercentile: Int, maxPercentile: Int): String = {
    var sql = ""
    if (attributeType == "Number") {
      var percentiles = Array.empty[String]
      for (n <- minPercentile to maxPercentile) {
        // Approximate break points splitting the column into n buckets
        val breakPoints = (0 until n -1).map(i => (i + 1).toFloat / n.toFloat).map(v => s"PERCENTILE_APPROX(${column}, ${v})").mkString(",")
        percentiles = percentiles :+ s"'${n}', ARRAY(${breakPoints})"
      }

      sql =
        s"""| STRUCT(
            |   '${column}' AS attribute,
            |   '${attributeType}' AS type,
            |   MIN(${column}) AS min,
            |   MAX(${column}) AS max,
            |   AVG(${column}) AS avg,
            |   SUM(${column}) AS sum,
            |   MAP(${percentiles.mkString(",")}) AS quantiles
            | )""".stripMargin
    } else {
      val maxCategories = 10
      val castedColumn = s"CAST(${column} AS STRING)"
      sql =
        s"""| STRUCT(
            |         '${column}' AS attribute,
            |         '${attributeType}' AS type,
            |         (
            |           SELECT ARRAY_AGG(STRUCT(
            |             category,
            |             frequency
            |           ))
            |           FROM (
            |             SELECT COUNT(*) AS frequency, ${castedColumn} AS category
            |             FROM ${table}
            |             GROUP BY ${castedColumn}
            |             ORDER BY frequency DESC
            |             LIMIT ${maxCategories}
            |           )
            |         ) AS categories
            |       )""".stripMargin
    }

    return sql
  }

  /**
   * name, legend and description become single-quoted SQL literals with single quotes
   * backslash-escaped, defaulting to ''. Any other key becomes a backtick-quoted field of an extra
   * struct. A string value is interpolated as its ujson text, which is double-quoted. Objects and
   * arrays become escaped single-quoted JSON, and numbers or booleans are inlined as they are.
   */
  private def processExtraMetadata(metadata: ujson.Obj): (String, String, String, String) = {
    var name = "''"
    var legend = "''"
    var description = "''"

    val extraMetadata = new StringBuilder
    metadata.value.foreach {
      case (key, value) => {
        if (key == "name") {
          name = s"'${value.str.replace("'", "\\'")}'"
        } else if (key == "legend") {
          legend = s"'${value.str.replace("'", "\\'")}'"
        } else if (key == "description") {
          description = s"'${value.str.replace("'", "\\'")}'"
        } else {
          val formattedValue = value match {
            case s: ujson.Str => s
            case _: ujson.Obj | _: ujson.Arr => s"'${value.toString.replace("\\", "\\\\").replace("'", "\\'")}'"
            case _ => value.toString
          }

          extraMetadata.append(s"""${formattedValue} AS `${key.replace("`", "``")}`,""")
        }
      }
    }

    val extraMetadataString = if (!extraMetadata.isEmpty) {
      // `dropRight(1)` removes the comma left after the last field.
      s""", STRUCT(${extraMetadata.result().dropRight(1)}) AS extra_metadata"""
    } else {
      ""
    }

    (name, legend, description, extraMetadataString)
  }

  /**
   * Backslashes are doubled before quotes are escaped, because escaping quotes first would get
   * their added backslash doubled as well. For example, a'b becomes 'a\'b'.
   */
  private def stringLiteral(value: String): String = {
    "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'"
  }

  /**
   * Builds the single row with z = -1 whose data is the tileset metadata JSON cast to binary.
   * Bounds and center are converted back from tile coordinates. y_min comes from MAX(__carto_y)
   * because y grows southward. z_center is clamped into the configured zoom range.
   */
  private def generateMetadata(): String = {
    var columns = ""
    var formulas = ""
    var fields = ""
    if (properties.nonEmpty) {
      columns = ", " + properties.map(_("name").str).mkString(",")
      formulas = ", " + properties.map(_("formula").str).mkString(",")
      fields = properties.map(obj => s"""'${ obj("type").str }' AS ${ obj("name").str }""").mkString(",")
    }

    val (metadataName, metadataLegend, metadataDescription, extraMetadata) = processExtraMetadata(options.extraMetadata)

    val minPercentile = 3
    val maxPercentile = 20

    val numCols = properties.filter(p => p("type").str == "Number")
    var numColStats = ""
    var fromStatsSource = ""
    if (numCols.nonEmpty) {
      // Statistics come from the aggregated cells at the maximum zoom, so they describe aggregated
      // values rather than the raw rows.
      numColStats = numCols.map(p => columnStatsExpr("__aggregated_points", p("name").str, p("type").str, minPercentile, maxPercentile)).mkString(",")
      // A FROM clause is added only when numeric aggregates are present, because the category
      // statistics read through their own subqueries.
      fromStatsSource = "FROM __aggregated_points"
    }

    val strCols = properties.filter(p => p("type").str != "Number")
    var strColStats = ""
    if (strCols.nonEmpty) {
      strColStats = strCols.map(p => columnStatsExpr("__aggregated_points", p("name").str, p("type").str, minPercentile, maxPercentile)).mkString(",")
    }

    // `ujson.copy` makes a deep copy, so the caller's `jsonOptions` is not changed when
    // `properties` is replaced with the resolved SQL.
    val updatedJsonOptions = ujson.copy(jsonOptions)
    updatedJsonOptions.update("properties", propertiesSQL)

    s"""|WITH __table_metadata AS (
        |    SELECT
        |        180 * (2.0 * MIN(__carto_x) / SHIFTLEFT(1L, 32) - 1) AS x_min,
        |        180 * (2.0 * MAX(__carto_x) / SHIFTLEFT(1L, 32) - 1) AS x_max,
        |        360 * (ATAN(EXP(-(2.0 * MAX(__carto_y) / SHIFTLEFT(1L, 32) - 1) * PI())) / PI() - 0.25) AS y_min,
        |        360 * (ATAN(EXP(-(2.0 * MIN(__carto_y) / SHIFTLEFT(1L, 32) - 1) * PI())) / PI() - 0.25) AS y_max,
        |        180 * (2.0 * AVG(__carto_x) / SHIFTLEFT(1L, 32) - 1) AS x_center,
        |        360 * (ATAN(EXP(-(2.0 * AVG(__carto_y) / SHIFTLEFT(1L, 32) - 1) * PI())) / PI() - 0.25) AS y_center,
        |        LEAST(GREATEST(
        |            CEIL(LOG(2, 40075017 / ST_DISTANCE(ST_POINT(x_min, y_min), ST_POINT(x_max, y_max))) - 1),
        |            ${options.zoomMin}), ${options.zoomMax}
        |        ) AS z_center,
        |        ${options.zoomMin} AS zoom_min,
        |        ${options.zoomMax} AS zoom_max,
        |        COUNT(*) AS count,
        |        CASE sedona_st_dimension(sedona_ST_GEOMFROMWKB(ANY_VALUE(${options.geomColumn})))
        |        WHEN 0 THEN 'Point'
        |        WHEN 1 THEN 'LineString'
        |        WHEN 2 THEN 'Polygon'
        |        END AS geom_type
        |    FROM $tmpTableName
        |)
        |, ${aggregationCTE(options.zoomMax)}
      ,
        |__table_tilestats AS (
        |    SELECT STRUCT(
        |        1 AS layerCount,
        |        ARRAY(
        |            STRUCT(
        |                'default' AS layer,
        |                (SELECT count FROM __table_metadata) AS count,
        |                (SELECT geom_type FROM __table_metadata) AS geometry,
        |                ${properties.size} AS attributeCount,
        |                ARRAY(
        |                    $numColStats
        |                ) AS num_attributes,
        |                ARRAY(
        |                    $strColStats
        |                ) AS str_attributes
        |            )
        |        ) AS layers
        |    ) AS tilestats,
        |    ARRAY(
        |        STRUCT(
        |            'default' AS id,
        |            (SELECT zoom_min FROM __table_metadata) AS minzoom,
        |            (SELECT zoom_max FROM __table_metadata) AS maxzoom,
        |            (SELECT geom_type FROM __table_metadata) AS geometry_type,
        |            STRUCT($fields) AS fields
        |        )
        |    ) AS vector_layers
        |    $fromStatsSource
        |)
        |SELECT
        |    -1 AS z, NULL AS x, NULL AS y,
        |    CAST(
        |     JSON_MERGE_ATTRS(TO_JSON(STRUCT(
        |       CONCAT_WS(',', x_min, y_min, x_max, y_max) AS bounds,
        |       CONCAT_WS(',', x_center, y_center, z_center) AS center,
        |       zoom_min AS minzoom,
        |       zoom_max AS maxzoom,
        |       tilestats,
        |       vector_layers,
        |       '$version' AS version,
        |       'aggregation' AS tileset_type,
        |       STRUCT(
        |         $metadataName AS name,
        |         $metadataDescription AS description,
        |         $metadataLegend AS legend
        |         $extraMetadata
        |       ) AS metadata,
        |       current_timestamp() AS created_at,
        |       current_timestamp() AS updated_at,
        |       STRUCT(
        |         ${stringLiteral(input)} AS input,
        |         ${stringLiteral(output)} AS output,
        |         '${updatedJsonOptions.render().replace("\\", "\\\\").replace("'", "\\'")}' AS options
        |       ) AS generator_options
        |     )))
        |    AS BINARY) AS data
        |FROM __table_metadata, __table_tilestats""".stripMargin
  }

  /**
   * Each call rebuilds the whole script. The statements end with semicolons and follow the
   * required order, with the temporary view dropped only after the metadata INSERT, which still
   * reads it.
   */
  def tilesetSQL: String = {
    var sql = createTmpTableQuery()

    sql =
      s"""|$sql
          |${createOutputTable()}""".stripMargin

    // Adds one INSERT per zoom from zoomMin to zoomMax inclusive, in ascending order.
    sql = (options.zoomMin to options.zoomMax).foldLeft(sql) {
      (acc: String, zoom: Int) => {
        s"""|$acc
            |INSERT INTO $output (
            |  ${tilesAtZoom(zoom)}
            |);""".stripMargin
      }
    }

    sql =
      s"""|$sql
          |INSERT INTO $output (
          | ${generateMetadata()}
          |);""".stripMargin

    sql =
      s"""|$sql
          |DROP TABLE IF EXISTS $tmpTableName;""".stripMargin

    return sql
  }
}
