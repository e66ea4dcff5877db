/*
 * Builds one multi-statement Spark SQL script that turns the input table into a vector tileset in
 * the output table. First, every input row is exploded into single-part geometries, ranked, and
 * saved with tile-space bounding boxes in a temporary table. Then, for each zoom from zoomMin to
 * zoomMax, one CTE chain assigns those geometries to tiles and drops features past the per-tile
 * vertex and feature limits. It encodes each tile as gzipped MVT. Finally a metadata row is added
 * and the temporary table is dropped. The properties and propertiesSQL fields are resolved once at
 * construction and reused by every SQL builder.
 */
package com.rallevia.analytics.toolbox.tiler.vector

import java.util.Locale

import org.apache.spark.sql.SparkSession
import ujson.{Obj, Str, Value}

import com.rallevia.analytics.toolbox.tiler.TilerUtils.getVariables
import VectorTilesetOptions.validateOptions

case class VectorTilesetSQLGenerator(input: String, output: String, jsonOptions: Value, columns: Seq[String]) {

  private val version: String = "0.1.0"

  /**
   * Options are parsed and validated during construction, so invalid JSON options make the
   * constructor itself fail before any SQL is built.
   */
  val options: VectorTilesetOptions = VectorTilesetOptions(jsonOptions)
  validateOptions(options)

  /**
   * Resolves the property columns against the input using the current or a newly built Spark
   * session, so constructing this class needs Spark. Each resulting Obj holds a name, a formula
   * that may be empty, and a type; all later builders read these three keys.
   */
  private val properties = getVariables(input, options.propertiesSQL, SparkSession.builder().getOrCreate(), false)
    .map {
      case (name, formula, type_) => Obj(
        "name" -> name,
        "formula" -> formula,
        "type" -> type_
      )
    }
  /**
   * A property with an empty formula is selected by its bare name, otherwise as an alias, e.g.
   * ("pop","") gives "pop" and ("d","a/b") gives "a/b AS d". With no properties the result is the
   * empty string, which asGeoJSON relies on.
   */
  private val propertiesSQL = properties
    .map(obj =>
      obj.obj("formula").str.isEmpty match {
        case true => obj.obj("name").str
        case false => s"${obj.obj("formula").str} AS ${obj.obj("name").str}"
      }).mkString(", ")
  /**
   * Computed eagerly, so a malformed output name throws at construction rather than when the
   * script runs.
   */
  private val tmpTableName: String = processTableName(output, "xx__carto_tmp_")

  /**
   * Prefixes only the table part, e.g. "cat.sch.tbl" becomes "cat.sch.xx__carto_tmp_tbl". The
   * split is on every dot, so a dot inside a quoted part also yields a part count other than three
   * and throws.
   */
  private def processTableName(outputTableName: String, tablePrefix: String): String = {
    val parts = outputTableName.split('.')
    if (parts.length != 3) {
      throw new IllegalArgumentException(
        "Invalid output table name \"" + outputTableName + "\". " +
        "It must have the form \"CATALOG.SCHEMA.TABLE\""
      )
    }
    val Array(outputDb, outputSchema, outputTable) = parts

    if (outputDb.isEmpty || outputSchema.isEmpty || outputTable.isEmpty) {
      throw new IllegalArgumentException(
        "Invalid output table name \"" + outputTableName + "\". " +
        "It must have the form \"CATALOG.SCHEMA.TABLE\""
      )
    }

    // A backticked table part is unquoted, prefixed and requoted as a whole, so "cat.sch.`my-tbl`"
    // becomes "cat.sch.`xx__carto_tmp_my-tbl`".
    if (outputTable.contains("`")) {
      val correctedOutputTable = outputTable.replace("`", "")
      s"${outputDb}.${outputSchema}.`${tablePrefix}${correctedOutputTable}`"
    } else {
      s"${outputDb}.${outputSchema}.${tablePrefix}${outputTable}"
    }
  }

  /**
   * Produces the query stored in the temporary table: one row per single-part geometry, with
   * tile-space bounds, global ranks and cleaned property values. Every later stage reads these
   * columns.
   */
  private def flattenedFeatures(): String = {
    val (propertyColumns, propertySQLColumns) = properties.nonEmpty match {
      case true => (
        ", " + properties.map(prop => {
          val columnName = prop.obj("name").str
          prop.obj("type").str.toLowerCase(Locale.ROOT) match {
            // String properties lose backslashes, and straight and curly double quotes are turned
            // into single quotes before they are placed in the GeoJSON.
            case "string" => s"""REPLACE(REPLACE(REPLACE(REPLACE(${columnName}, '\\\\', ''), '"', "'"), '“', "'"), '”', "'") AS ${columnName}"""
            case _ => columnName
          }
        }).mkString(", "),
        s", ${propertiesSQL}"
      )
      case false => ("", "")
    }
    // _row_id is carried through every stage because it is the feature identity: all parts
    // exploded from one input row share it, and the per-feature MIN windows later partition by it.
    val idColumn = ", _row_id"
    val geoidsColumn = options.includeGeoids match {
      case true => ", geoid"
      case false => ""
    }
    // MONOTONICALLY_INCREASING_ID gives unique ids within this query run, not consecutive ones;
    // the ids only serve as identity and final tie-breaker.
    val inputWithID: String =
      s"""|(
          |  SELECT /*+ REPARTITION(40) */
          |    *,
          |    MONOTONICALLY_INCREASING_ID() as _row_id
          |  FROM $input
          |)""".stripMargin
    // The inner select applies the property formulas and splits multi-geometries with ST_DUMP. The
    // outer part counts rows per geometry type, so __type_rank 1 marks the most common type. The
    // 32-bit tile coordinates are computed here: x = floor(2^32·(lon/360+0.5)), so lon 0 gives
    // 2147483648. Latitude is clamped to ±89 before the Mercator formula and y to [0, 2^32−1].
    // min_y comes from YMAX because tile y grows southward.
    s"""|WITH __FLATTENED_FEATURES AS(
        | SELECT /*+ REPARTITION(40) */
        |   SEDONA_ST_ASEWKB(SEDONA_ST_MAKEVALID(${options.geomColumn})) as ${options.geomColumn},
        |   COUNT(*) OVER (PARTITION BY SEDONA_GEOMETRYTYPE(${options.geomColumn})) as __type_count,
        |   ST_AREA(SEDONA_ST_ASEWKB(${options.geomColumn})) as __area,
        |   ST_LENGTH(SEDONA_ST_ASEWKB(${options.geomColumn})) as __length
        |   $propertyColumns
        |   $idColumn
        |   $geoidsColumn
        | FROM (
        |   SELECT /*+ REPARTITION(40) */
        |     EXPLODE(SEDONA_ST_DUMP(SEDONA_ST_GEOMFROMWKB(${options.geomColumn}))) as ${options.geomColumn}
        |     $propertySQLColumns
        |     $idColumn
        |     $geoidsColumn
        |   FROM $inputWithID
        | )
        |)
        |SELECT
        | CAST(FLOOR(
        |   SHIFTLEFT(1L, 32) * ((ST_XMIN(${options.geomColumn}) / 360) + 0.5)
        | ) AS BIGINT) AS __carto_min_x,
        | CAST(FLOOR(
        |   GREATEST(0, LEAST(SHIFTLEFT(1L, 32) - 1,
        |     SHIFTLEFT(1L, 32) * (
        |       (-(LN(TAN(PI()/4 + RADIANS(
        |         GREATEST(-89, LEAST(89, ST_YMAX(${options.geomColumn})))
        |       )/2)) / (2*PI()))) + 0.5
        |     )
        |   ))
        | ) AS BIGINT) AS __carto_min_y,
        | CAST(FLOOR(
        |   SHIFTLEFT(1L, 32) * ((ST_XMAX(${options.geomColumn}) / 360) + 0.5)
        | ) AS BIGINT) AS __carto_max_x,
        | CAST(FLOOR(
        |   GREATEST(0, LEAST(SHIFTLEFT(1L, 32) - 1,
        |     SHIFTLEFT(1L, 32) * (
        |       (-(LN(TAN(PI()/4 + RADIANS(
        |         GREATEST(-89, LEAST(89, ST_YMIN(${options.geomColumn})))
        |       )/2)) / (2*PI()))) + 0.5
        |     )
        |   ))
        | ) AS BIGINT) AS __carto_max_y,
        | ${options.geomColumn},
        | DENSE_RANK() OVER (ORDER BY __type_count DESC NULLS LAST) as __type_rank,
        | DENSE_RANK() OVER (
        |   ORDER BY __area DESC NULLS LAST,
        |            __length DESC NULLS LAST,
        |            ST_NUMVERTICES(ST_ASWKT(ST_GEOMFROMWKB(${options.geomColumn}))) DESC NULLS LAST,
        |            _row_id
        |   ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW
        | ) AS __global_tile_vertex_rank
        | $propertyColumns
        | $idColumn
        | $geoidsColumn
        |FROM __FLATTENED_FEATURES
        |WHERE ${options.geomColumn} IS NOT NULL""".stripMargin // Drop rows whose geometry is null
  }

  /**
   * Converts each feature's 32-bit bounds to tile indices at this zoom by shifting right 32−zoom
   * bits, then explodes the x and y ranges into every tile of the bounding box. Example: at zoom
   * 1, x 2147483648 >> 31 gives 1. Only geometries of the dominant type (__type_rank 1) are kept.
   */
  private def indexed(source: String, zoom: Int): String = {
    val propertyColumns = properties.nonEmpty match {
      case true => ", " + properties.map(_.obj("name").str).mkString(",")
      case false => ""
    }
    val idColumn = ", _row_id"
    val geoidsColumn = options.includeGeoids match {
      case true => ", geoid"
      case false => ""
    }
    s"""|SELECT /*+ REPARTITION(40) */
        |  x,
        |  EXPLODE(SEQUENCE(SHIFTRIGHT(__carto_min_y, 32 - $zoom), SHIFTRIGHT(__carto_max_y, 32 - $zoom))) AS y,
        |  QUADBIN_FROMZXY($zoom,x,y) as tile_id,
        |  __global_tile_vertex_rank,
        |  ${options.geomColumn}
        |  $propertyColumns
        |  $idColumn
        |  $geoidsColumn
        |FROM (
        |  SELECT /*+ REPARTITION(40) */
        |    EXPLODE(SEQUENCE(SHIFTRIGHT(__carto_min_x, 32 - $zoom), SHIFTRIGHT(__carto_max_x, 32 - $zoom))) AS x,
        |    __carto_min_y,
        |    __carto_max_y,
        |    __global_tile_vertex_rank,
        |    ${options.geomColumn}
        |    $propertyColumns
        |    $idColumn
        |    $geoidsColumn
        |  FROM $source
        |  WHERE __type_rank == 1
        |)""".stripMargin
  }

  /**
   * Keeps only the bounding-box tiles whose boundary actually intersects the geometry. At zoom 13
   * and below the geometry is simplified with a zoom-dependent tolerance; since simplification may
   * produce a multi-geometry, it is dumped again into single parts.
   */
  private def tiled(source: String, zoom: Int): String = {
    val maxSimplifyZoom = 13
    val geomColumn = s"SEDONA_ST_GEOMFROMWKB(${options.geomColumn}) as ${options.geomColumn}"
    val geomColumnSimplified =
      s"""
           |  EXPLODE(
           |    SEDONA_ST_DUMP(
           |      SEDONA_ST_GEOMFROMWKB(
           |        ST_ASWKB(
           |          ST_SIMPLIFY(${options.geomColumn}, TILER_SIMPLIFY_TOLERANCE($zoom, '${options.units}'))
           |        )
           |      )
           |    )
           |  ) as ${options.geomColumn}"""
    val propertyColumns = properties.nonEmpty match {
      case true => ", " + properties.map(_.obj("name").str).mkString(",")
      case false => ""
    }
    val idColumn = ", _row_id"
    val geoidsColumn = options.includeGeoids match {
      case true => ", geoid"
      case false => ""
    }
    // tile_id here is the one computed by indexed from the same z, x and y, so the WHERE filter
    // tests the boundary of the row's own tile.
    s"""|SELECT /*+ REPARTITION(40) */
        |  ${if (zoom <= maxSimplifyZoom) geomColumnSimplified else geomColumn},
        |  QUADBIN_FROMZXY($zoom,x,y) as tile_id,
        |  __global_tile_vertex_rank
        |  $propertyColumns
        |  $idColumn
        |  $geoidsColumn
        |FROM $source
        |WHERE ST_INTERSECTS(ST_GEOMFROMWKT(QUADBIN_BOUNDARY(tile_id)), ST_GEOMFROMWKB(${options.geomColumn}))""".stripMargin
  }

  /**
   * Drops geometries that became empty after simplification. It then computes, per tile, a running
   * sum of vertices in global-rank order, so __tile_vertex_count is the vertex total of this
   * feature plus all higher-ranked features in that tile.
   */
  private def truncated(source: String): String = {
    val geoidsColumn = options.includeGeoids match {
      case true => ", geoid"
      case false => ""
    }
    val vertexSumWindow =
      s"""|(
          |  PARTITION BY tile_id
          |  ORDER BY __global_tile_vertex_rank ASC NULLS LAST,
          |           __area DESC NULLS LAST,
          |           __length DESC NULLS LAST,
          |           __vertex_count DESC NULLS LAST,
          |           _row_id
          |  ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW
          |)""".stripMargin

    s"""|SELECT
        |  *,
        |  SUM(__vertex_count) OVER $vertexSumWindow as __tile_vertex_count,
        |  __global_tile_vertex_rank
        |  $geoidsColumn
        |FROM (
        |  SELECT
        |    *,
        |    ST_AREA(SEDONA_ST_ASEWKB(${options.geomColumn})) as __area,
        |    ST_LENGTH(SEDONA_ST_ASEWKB(${options.geomColumn})) as __length,
        |    ST_NUMVERTICES(SEDONA_ST_ASEWKT(${options.geomColumn})) as __vertex_count
        |  FROM $source
        |  WHERE NOT ST_ISEMPTY(SEDONA_ST_ASEWKB(${options.geomColumn}))
        |)""".stripMargin
  }

  /**
   * A feature spans several tiles and parts; taking the smallest running vertex count per _row_id
   * lets the next stage keep or drop a feature as a whole rather than per tile.
   */
  private def minVerticesCount(source: String): String =
    s"""|SELECT
        |  *,
        |  MIN(__tile_vertex_count) OVER (PARTITION BY _row_id) as __min_vertex_count
        |FROM $source""".stripMargin

  /**
   * Keeps a feature in all of its tiles when at least one of them stays within maxTileVertices.
   * For example, running sums of 800 and 1200 with a limit of 1000 give a minimum of 800, so the
   * feature survives in both tiles. A non-empty featureDropOrder replaces the default ordering of
   * the running feature count, and _row_id is always appended as tie-breaker.
   */
  private def verticesFiltered(source: String): String = {
    val featureCountOrderBy = options.featureDropOrder.isEmpty match {
      case true => "__global_tile_vertex_rank ASC, __tile_vertex_count DESC"
      case false => options.featureDropOrder
    }
    s"""|SELECT
        |  *,
        |  COUNT(*) OVER (PARTITION BY tile_id ORDER BY $featureCountOrderBy, _row_id
        |  ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW) as __feature_count
        |FROM $source
        |WHERE __min_vertex_count <= ${options.maxTileVertices}""".stripMargin
  }

  /**
   * Same per-feature minimum as minVerticesCount, applied to the running feature count so the
   * maxTileFeatures filter in asGeoJSON is also all-or-nothing per feature.
   */
  private def minFeaturesCount(source: String): String =
    s"""|SELECT
        |  *,
        |  MIN(__feature_count) OVER (PARTITION BY _row_id) as __min_feature_count
        |FROM $source""".stripMargin

  /**
   * Builds one GeoJSON feature per surviving row. The properties object includes __feature_count
   * plus the property columns, or the literal string {} when no properties exist.
   */
  private def asGeoJSON(source: String): String = {
    val propertyColumns = properties.nonEmpty match {
      case true => ", " + properties.map(_.obj("name").str).mkString(",")
      case false => ""
    }
    val propertiesObject = propertiesSQL.isEmpty match {
      case true => """"{}""""
      case false =>
        s"""|TO_JSON(
          |  STRUCT(
          |    __feature_count
          |    $propertyColumns
          |  )
          |)""".stripMargin
    }
    val geoidsColumn = options.includeGeoids match {
      case true => ", geoid"
      case false => ""
    }
    s"""|SELECT
        |  tile_id,
        |  GEOJSON_CREATE_FEATURE(
        |    _row_id,
        |    ST_ASGEOJSON(ST_GEOMFROMWKB(SEDONA_ST_ASEWKB(${options.geomColumn}))),
        |    $propertiesObject
        |  ) as feature,
        |  QUADBIN_TOZXY(tile_id) as zxy
        |  $geoidsColumn
        |FROM $source
        |WHERE __min_feature_count <= ${options.maxTileFeatures}
        """.stripMargin
  }

  /**
   * Groups by tile; z, x and y all derive from tile_id, so FIRST returns the same value for each
   * row of a group. The collected features become one FeatureCollection that is MVT-encoded with
   * the configured buffer and extent, then gzipped.
   */
  private def mvtTiles(source: String): String = {
    val geoidsColumn = options.includeGeoids match {
      // The geoids of every feature in the tile are gathered as strings alongside the tile.
      case true => ", COLLECT_LIST(CAST(geoid AS STRING)) AS geoids"
      case false => ""
    }
    s"""|SELECT
        |  FIRST(zxy.z) as z,
        |  FIRST(zxy.x) as x,
        |  FIRST(zxy.y) as y,
        |  GZIP_ENCODE(
        |    GEOJSON_TO_MVT(
        |      FIRST(zxy.z),
        |      FIRST(zxy.x),
        |      FIRST(zxy.y),
        |      GEOJSON_CREATE_FEATURECOLLECTION(COLLECT_LIST(feature)),
        |      ${options.tileBuffer},
        |      ${options.tileExtent}
        |    )
        |  ) as data
        |  $geoidsColumn
        |FROM $source
        |GROUP BY tile_id""".stripMargin
  }

  /**
   * CTE names carry the zoom suffix so each zoom's chain is self-contained. Each stage reads the
   * previous one in the fixed order index, clip, count vertices, filter, count features, GeoJSON,
   * then the final MVT aggregation.
   */
  private def tilesAtZoom(source: String, zoom: Int): String =
    s"""|WITH ${VectorTilesetCTEs.INDEXED_CTE}_$zoom AS ( ${indexed(source, zoom)} ),
        |${VectorTilesetCTEs.TILED_CTE}_$zoom AS ( ${tiled(s"${VectorTilesetCTEs.INDEXED_CTE}_$zoom", zoom)} ),
        |${VectorTilesetCTEs.TRUNCATED_CTE}_$zoom AS ( ${truncated(s"${VectorTilesetCTEs.TILED_CTE}_$zoom")} ),
        |${VectorTilesetCTEs.MIN_VERTICES_COUNT_CTE}_$zoom AS ( ${minVerticesCount(s"${VectorTilesetCTEs.TRUNCATED_CTE}_$zoom")} ),
        |${VectorTilesetCTEs.VERTICES_FILTERED_CTE}_$zoom AS ( ${verticesFiltered(s"${VectorTilesetCTEs.MIN_VERTICES_COUNT_CTE}_$zoom")} ),
        |${VectorTilesetCTEs.MIN_FEATURES_COUNT_CTE}_$zoom AS ( ${minFeaturesCount(s"${VectorTilesetCTEs.VERTICES_FILTERED_CTE}_$zoom")} ),
        |${VectorTilesetCTEs.AS_GEOJSON_CTE}_$zoom AS ( ${asGeoJSON(s"${VectorTilesetCTEs.MIN_FEATURES_COUNT_CTE}_$zoom")} )
        |${mvtTiles(s"${VectorTilesetCTEs.AS_GEOJSON_CTE}_$zoom")}""".stripMargin

  /**
   * Returns one STRUCT expression of column statistics. Numbers get min, max, avg, sum and a map
   * of quantile break points for every n from minPercentile to maxPercentile, with n−1 cut points
   * i/n. For example, n 4 gives "'4', ARRAY(PERCENTILE_APPROX(c, 0.25),…0.5,…0.75)". Other types
   * get the ten most frequent values via a correlated subquery.
   */
  private def columnStatsExpr(
    table: String,
    column: String,
    attributeType: String,
    minPercentile: Int,
    maxPercentile: Int
  ): String = {
    attributeType match {
      case "Number" =>
        var percentiles: Array[String] = Array()

        for (n <- minPercentile to maxPercentile) {
          val breakPoints = (0 until (n - 1))
            .map(i => (i + 1).toFloat / n)
            .map(v => s"PERCENTILE_APPROX(${column}, ${v})")
            .mkString(",")
          percentiles = percentiles :+ s"'${n}', ARRAY(${breakPoints})"
        }

        s"""| STRUCT(
            |   '${column}' AS attribute,
            |   '${attributeType}' AS type,
            |   MIN(${column}) AS min,
            |   MAX(${column}) AS max,
            |   AVG(${column}) AS avg,
            |   SUM(${column}) AS sum,
            |   MAP(${percentiles.mkString(",")}) AS quantiles
            | )""".stripMargin
      case _ =>
        val maxCategories = 10
        s"""| STRUCT(
            |         '${column}' AS attribute,
            |         '${attributeType}' AS type,
            |         (
            |           SELECT ARRAY_AGG(STRUCT(
            |             category,
            |             frequency
            |           ))
            |           FROM (
            |             SELECT COUNT(*) AS frequency, CAST(${column} AS STRING) AS category
            |             FROM ${table}
            |             GROUP BY CAST(${column} AS STRING)
            |             ORDER BY frequency DESC
            |             LIMIT ${maxCategories}
            |           )
            |         ) AS categories
            |       )""".stripMargin
     }
  }

  /**
   * Escapes backslashes before quotes so the added escapes are not doubled; O'Brien becomes
   * 'O\'Brien'.
   */
  private def sqlStringLiteral(value: String): String =
    s"'${value.replace("\\", "\\\\").replace("'", "\\'")}'"

  /**
   * Embedded backticks are doubled, so a`b becomes `a``b`.
   */
  private def quoteIdentifier(name: String): String =
    s"`${name.replace("`", "``")}`"

  /**
   * name, legend and description must be JSON strings, since ujson's .str throws otherwise. Each
   * defaults to an empty SQL string.
   */
  private def processExtraMetadata(metadata: ujson.Obj): (String, String, String, String) = {
    // Metadata fields to handle independently in the output
    var name: String = "''"
    var legend: String = "''"
    var description: String = "''"
    val extraMetadata = StringBuilder.newBuilder

    metadata.obj.foreach { case (key, value) =>
      key match {
        case "name" => name = sqlStringLiteral(value.str)
        case "legend" => legend = sqlStringLiteral(value.str)
        case "description" => description = sqlStringLiteral(value.str)
        // The rest of the fields are added to the extra_metadata struct
        case _ =>
          // Both branches interpolate the value's JSON rendering, so strings reach the SQL
          // double-quoted and numbers or booleans bare.
          val formattedValue = value match {
            case s: Str => s
            case _ => value.toString
          }

          extraMetadata.append(s"${formattedValue} AS ${quoteIdentifier(key)},")
      }
    }

    // dropRight(1) removes the trailing comma left by the last appended field.
    val extraMetadataString = if (extraMetadata.nonEmpty) {
      s""", STRUCT(${extraMetadata.result().dropRight(1)}) AS extra_metadata"""
    } else ""

    (name, legend, description, extraMetadataString)
  }

  /**
   * Builds the final metadata row, marked by Z = -1, from the temporary table. The tile-space
   * bounds are converted back to degrees by inverting the formulas in flattenedFeatures. The
   * centre zoom is derived from the bounding-box diagonal and clamped to [zoomMin, zoomMax].
   */
  private def generateMetadata(inputTable: String): String = {
    val (columns, formulas, fields) = properties.nonEmpty match {
      case true => (
        ", " + properties.map(_.obj("name").str).mkString(","),
        ", " + properties.map(_.obj("formula").str).mkString(","),
        properties.map(obj => s"'${obj.obj("type").str}' AS ${obj.obj("name").str}").mkString(",")
      )
      case false => ("", "", "")
    }
    val geoidsColumn = options.includeGeoids match {
      case true => ", NULL AS geoids" // Initialize to null
      case false => ""
    }

    val (metadataName, metadataLegend, metadataDescription, extraMetadata) = processExtraMetadata(options.extraMetadata)
    // The options are copied before the properties key is replaced with the resolved SQL, so the
    // constructor's jsonOptions stays unchanged.
    val updatedJsonOptions = ujson.copy(jsonOptions)
    updatedJsonOptions.update("properties", propertiesSQL)
    val minPercentile = 3
    val maxPercentile = 20
    // Calculate stats on numeric columns
    val numCols = properties.filter(_.obj("type").str == "Number")
    // Numeric stats are aggregates over the input, so __table_tilestats needs a FROM only when
    // numeric columns exist. Non-numeric stats use their own subqueries.
    var fromStatsSource = ""
    var numColStats = ""
    if (numCols.nonEmpty) {
      numColStats = numCols.map(p => columnStatsExpr(inputTable, p.obj("name").str, p.obj("type").str, minPercentile, maxPercentile)).mkString(",")
      fromStatsSource = s"FROM ${inputTable}" // Add the input table as source if there are quantitative columns to derive stats from
    }
    // Calculate stats on non numeric columns
    val strCols = properties.filter(_.obj("type").str != "Number")
    var strColStats = ""
    if (strCols.nonEmpty) {
      strColStats = strCols.map(p => columnStatsExpr(inputTable, p.obj("name").str, p.obj("type").str, minPercentile, maxPercentile)).mkString(",")
    }

    s"""| WITH __table_metadata AS (
        |     SELECT
        |        180 * (2 * MIN(__carto_min_x) / SHIFTLEFT(1L, 32) - 1) AS x_min,
        |        180 * (2 * MAX(__carto_max_x) / SHIFTLEFT(1L, 32) - 1) AS x_max,
        |        360 * (ATAN(EXP(-(2 * MAX(__carto_max_y) / SHIFTLEFT(1L, 32) - 1) * PI())) / PI() - 0.25) AS y_min,
        |        360 * (ATAN(EXP(-(2 * MIN(__carto_min_y) / SHIFTLEFT(1L, 32) - 1) * PI())) / PI() - 0.25) AS y_max,
        |        180 * (2 * AVG((__carto_min_x + __carto_max_x)/2) / SHIFTLEFT(1L, 32) - 1) AS x_center,
        |        360 * (ATAN(EXP(-(2 * AVG((__carto_min_y + __carto_max_y)/2) / SHIFTLEFT(1L, 32) - 1) * PI())) / PI() - 0.25) AS y_center,
        |        LEAST(GREATEST(
        |            CEIL(LOG(2, 40075017 / ST_DISTANCE(ST_POINT(x_min, y_min), ST_POINT(x_max, y_max))) - 1),
        |            ${options.zoomMin}), ${options.zoomMax}
        |        ) AS z_center,
        |        ${options.zoomMin} AS zoom_min,
        |        ${options.zoomMax} AS zoom_max,
        |        COUNT(*) AS count,
        |        CASE sedona_st_dimension(sedona_st_geomfromwkb(ANY_VALUE(${options.geomColumn})))
        |        WHEN 0 THEN 'Point'
        |        WHEN 1 THEN 'LineString'
        |        WHEN 2 THEN 'Polygon'
        |        END AS geom_type
        |    FROM ${inputTable}
        | )
        | ,__table_tilestats AS (
        |    SELECT STRUCT(
        |        1 AS layerCount,
        |        ARRAY(
        |            STRUCT(
        |                'default' AS layer,
        |                (SELECT count FROM __table_metadata) AS count,
        |                (SELECT geom_type FROM __table_metadata) AS geometry,
        |                ${properties.size} AS attributeCount,
        |                ARRAY(
        |                    ${numColStats}
        |                ) AS num_attributes,
        |                ARRAY(
        |                    ${strColStats}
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
        |            STRUCT(${fields}) AS fields
        |        )
        |    ) AS vector_layers
        |    ${fromStatsSource}
        |)
        |SELECT
        |    -1 AS Z, NULL AS X, NULL AS Y,
        |    CAST(
        |     JSON_MERGE_ATTRS(TO_JSON(STRUCT(
        |       CONCAT_WS(',', x_min, y_min, x_max, y_max) AS bounds,
        |       CONCAT_WS(',', x_center, y_center, z_center) AS center,
        |       zoom_min AS minzoom,
        |       zoom_max AS maxzoom,
        |       tilestats,
        |       vector_layers,
        |       '${version}' AS version,
        |       'aggregation' AS tileset_type,
        |       STRUCT(
        |         ${metadataName} AS name,
        |         ${metadataDescription} AS description,
        |         ${metadataLegend} AS legend
        |         ${extraMetadata}
        |       ) AS metadata,
        |       current_timestamp() AS created_at,
        |       current_timestamp() AS updated_at,
        |       STRUCT(
        |         ${sqlStringLiteral(input)} AS input,
        |         ${sqlStringLiteral(output)} AS output,
        |         ${sqlStringLiteral(updatedJsonOptions.render())} AS options
        |       ) AS generator_options
        |     )))
        |    AS BINARY) AS data
        |  ${geoidsColumn}
        |FROM __table_metadata, __table_tilestats""".stripMargin
  }

  /**
   * Statement order matters. The temporary table must exist before any zoom reads it, and the
   * first zoom uses CREATE so its output defines the table schema. Later zooms and the metadata
   * are INSERTed into that table, and the temporary table is dropped last.
   */
  def tilesetSQL: String = {
    // Without replace, no DROP is emitted, so the CREATE TABLE fails if the output already exists.
    val dropOutputStatement = options.replace match {
      case true => s"DROP TABLE IF EXISTS $output;"
      case false => ""
    }
    var sql = s"""|DROP TABLE IF EXISTS $tmpTableName;
          |CREATE TABLE $tmpTableName AS (
          |  ${flattenedFeatures()}
          |);
          |$dropOutputStatement
          |CREATE TABLE $output AS (
          |  ${tilesAtZoom(tmpTableName, options.zoomMin)}
          |);""".stripMargin
    // The range is empty when zoomMax is not greater than zoomMin, leaving only the zoomMin tiles.
    sql = (options.zoomMin + 1 to options.zoomMax)
      .foldLeft(sql)((sql, zoom) => s"""|$sql
              |INSERT INTO $output (
              |  ${tilesAtZoom(tmpTableName, zoom)}
              |);""".stripMargin)
    sql = s"""|$sql
          |INSERT INTO $output (
          | ${generateMetadata(tmpTableName)}
          |);""".stripMargin
    sql = s"""|$sql
          |DROP TABLE IF EXISTS $tmpTableName;""".stripMargin
    sql
  }

}
