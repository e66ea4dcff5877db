/*
 * Drives the tileset procedures through CALL_CARTO on five small tables created once per JVM, then
 * reads the output tables back. Each output mixes tile rows with one metadata row: z = -1 marks it
 * for vector and point tilesets, a null tile for quadbin and H3 ones. `metadata` parses that row
 * and `attributes` lists its tilestats attributes. Vector tiles are checked only for their
 * coordinates and for the layer name in the decompressed bytes, while aggregated tiles are checked
 * through their JSON data. Other tests cover option validation, output in another schema and the
 * at_stored_procedure data source.
 */
package com.rallevia.analytics.toolbox

import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

import com.rallevia.analytics.toolbox.TestSpark._

/** The tileset procedures through CALL_CARTO, on tables made here. */
object TilesetsTest {
  /**
   * Lazy, so the five CREATE TABLE statements, which fail if the table already exists, run only
   * once, the first time any test reads `tables`.
   */
  lazy val tables: Unit = Seq(
    """CREATE TABLE spark_catalog.default.t_places AS SELECT id, ST_POINT(lon, lat) AS geom, pop, category FROM VALUES
      (1, -3.7038, 40.4168, 3300D, 'capital'), (2, 2.1734, 41.3851, 1600D, 'city'), (3, -0.3763, 39.4699, 800D, 'city'),
      (4, -5.9845, 37.3891, 690D, 'city') AS t(id, lon, lat, pop, category)""",
    """CREATE TABLE spark_catalog.default.t_shapes AS SELECT id, ST_GEOMFROMWKT(wkt) AS geom, name, size FROM VALUES
      (1, 'POINT (-3.7 40.4)', 'madrid', 10), (2, 'LINESTRING (-3.7 40.4, 2.17 41.38)', 'route', 20),
      (3, 'POLYGON ((-9 36, 3 36, 3 43.5, -9 43.5, -9 36), (-6 38, -2 38, -2 41, -6 41, -6 38))', 'iberia', 30) AS t(id, wkt, name, size)""",
    """CREATE TABLE spark_catalog.default.t_zones AS SELECT id, ST_GEOMFROMWKT(wkt) AS geom, geoid FROM VALUES
      (1, 'POLYGON ((-3.71 40.41, -3.69 40.41, -3.69 40.42, -3.71 40.42, -3.71 40.41))', 'G1'), (2, 'POINT (-3.7 40.415)', 'G2') AS t(id, wkt, geoid)""",
    """CREATE TABLE spark_catalog.default.t_cells AS SELECT QUADBIN_FROMLONGLAT(lon, lat, 12) AS quadbin, pop FROM VALUES
      (-3.7038, 40.4168, 3300D), (2.1734, 41.3851, 1600D), (-0.3763, 39.4699, 800D) AS t(lon, lat, pop)""",
    """CREATE TABLE spark_catalog.default.t_hexes AS SELECT h3, pop, category FROM VALUES
      ('89390cb1b0bffff', 3300D, 'a'), ('89394460e43ffff', 1600D, 'b'), ('8939540ad0bffff', 800D, 'b') AS t(h3, pop, category)"""
  ).foreach(spark.sql)

  def call(procedure: String, input: String, output: String, options: String): Unit = {
    // Reading `tables` makes sure the fixtures exist before the procedure runs.
    tables
    assertEquals("Analytics Toolbox Operation Successful",
      row(s"CALL_CARTO p.carto.$procedure('$input', 'spark_catalog.default.$output', '$options');").getString(0))
  }

  /** The metadata row's JSON, after checking its numeric bounds and center. */
  def metadata(output: String, where: String): ujson.Value = {
    val json = ujson.read(row(s"SELECT CAST(data AS STRING) FROM spark_catalog.default.$output WHERE $where").getString(0))
    assertEquals(4, json("bounds").str.split(",").map(_.toDouble).length)
    assertEquals(3, json("center").str.split(",").map(_.toDouble).length)
    json
  }

  def attributes(json: ujson.Value): Seq[String] = json("tilestats")("layers")(0)("attributes").arr.map(_("attribute").str)

  def noTemporaryTables(): Unit =
    assertTrue(spark.sql("SHOW TABLES IN spark_catalog.default").collect().forall(!_.getString(1).contains("carto_tmp")))
}

class TilesetsTest {
  import TilesetsTest._

  private def mvtTiles(output: String): Seq[(Int, Int, Int)] = {
    // z >= 0 leaves out the metadata row at z = -1.
    val rows = spark.sql(s"SELECT z, x, y, GZIP_DECODE(data) FROM spark_catalog.default.$output WHERE z >= 0").collect()
    // ISO-8859-1 maps every byte to one char, so the decompressed protobuf can be searched for the
    // layer name default.
    rows.foreach(r => assertTrue(new String(r.getAs[Array[Byte]](3), "ISO-8859-1").contains("default")))
    rows.map(r => (r.getAs[Number](0).intValue, r.getAs[Number](1).intValue, r.getAs[Number](2).intValue)).sorted.toSeq
  }

  @Test def vectorTileset(): Unit = {
    call("CREATE_VECTOR_TILESET", "spark_catalog.default.t_shapes", "v_tiles", """{"zoom_min": 0, "zoom_max": 2, "properties": "name; size"}""")
    // The shapes span longitudes -9 to 3 and latitudes 36 to 43.5, so at z 1 they cross the column
    // split at 0, and at z 2 they touch x 1 and 2 in row 1.
    assertEquals(Seq((0, 0, 0), (1, 0, 0), (1, 1, 0), (2, 1, 1), (2, 2, 1)), mvtTiles("v_tiles"))
    val json = metadata("v_tiles", "z = -1")
    assertEquals((0, 2), (json("minzoom").num.toInt, json("maxzoom").num.toInt))
    assertEquals(Seq("size", "name"), attributes(json))
    noTemporaryTables()
  }

  @Test def vectorTilesetPastTheSimplifyZoomWithGeoidsAndMetadata(): Unit = {
    call("CREATE_VECTOR_TILESET", "spark_catalog.default.t_zones", "z_tiles",
      """{"zoom_min": 13, "zoom_max": 14, "include_geoids": true, "metadata": {"name": "Zones"}}""")
    val tiles = spark.sql("SELECT z, sort_array(geoids) FROM spark_catalog.default.z_tiles WHERE z >= 0").collect()
    assertEquals(Set(13, 14), tiles.map(_.getAs[Number](0).intValue).toSet)
    assertTrue(tiles.exists(_.getSeq[String](1) == Seq("G1", "G2")))
    assertEquals("Zones", metadata("z_tiles", "z = -1")("metadata")("name").str)
  }

  @Test def pointAggTilesetInEachPlacement(): Unit = {
    // Every placement writes to the same p_tiles, which if_exists replace allows.
    for (placement <- Seq("cell-centroid", "features-any", "features-centroid")) {
      // pop > 700 drops the 690 row, leaving three points: two west of 0 in tile 1/0/0 and one
      // east of it in 1/1/0, hence a layer count of 3.
      call("CREATE_POINT_AGG_TILESET", "SELECT * FROM spark_catalog.default.t_places WHERE pop > 700", "p_tiles",
        s"""{"if_exists": "replace", "zoom_min": 0, "zoom_max": 1, "aggregation_placement": "$placement", "properties": "SUM(pop) AS pop; MAX(category) AS category", "metadata": {"name": "P"}}""")
      assertEquals(Seq((0, 0, 0), (1, 0, 0), (1, 1, 0)), mvtTiles("p_tiles"))
      val json = metadata("p_tiles", "z = -1")
      assertEquals("P", json("metadata")("name").str)
      assertEquals(3, json("tilestats")("layers")(0)("count").num.toInt)
      assertEquals(Seq("pop", "category"), attributes(json))
    }
  }

  @Test def quadbinAggTileset(): Unit = {
    call("CREATE_QUADBIN_AGG_TILESET", "spark_catalog.default.t_cells", "q_tiles",
      """{"quadbin_resolution": 12, "resolution_min": 0, "resolution_max": 3, "aggregation_resolution": 6, "properties": "SUM(pop) AS pop", "metadata": {"name": "Q", "description": "say \"hi\"", "tags": {"kind": "people"}}}""")
    val tiles = spark.sql("SELECT QUADBIN_RESOLUTION(tile), data FROM spark_catalog.default.q_tiles WHERE tile IS NOT NULL").collect()
    assertEquals(Set(0, 1, 2, 3), tiles.map(_.getInt(0)).toSet)
    // At resolution 0 every cell falls into one tile, so pop sums to 3300 + 1600 + 800 = 5700.
    assertEquals(5700.0, tiles.filter(_.getInt(0) == 0).map(r => ujson.read(r.getString(1))("properties")("pop").num).sum, 0)
    val json = metadata("q_tiles", "tile IS NULL")
    // Both longitudes are whole multiples of 360/4096, the width of a resolution 12 cell, so the
    // bounds follow the edges of the input cells rather than the points.
    assertEquals(Seq(-3.779296875, 39.43619299931407, 2.197265625, 41.442726377672116), json("bounds").str.split(",").map(_.toDouble).toSeq)
    assertEquals((0, 3), (json("minresolution").num.toInt, json("maxresolution").num.toInt))
    assertEquals("Q", json("metadata")("name").str)
    // The nested tags object comes back as a JSON string under extra_metadata.
    assertEquals("""{"kind":"people"}""", json("metadata")("extra_metadata")("tags").str)
    // generator_options.options holds the call's options as a string, and the escaped quote in
    // description must survive parsing it again.
    assertEquals("say \"hi\"", ujson.read(json("generator_options")("options").str)("metadata")("description").str)
    assertEquals(Seq("pop"), attributes(json))
    noTemporaryTables()
  }

  @Test def h3AggTileset(): Unit = {
    call("CREATE_H3_AGG_TILESET", "spark_catalog.default.t_hexes", "h_tiles",
      """{"h3_resolution": 9, "resolution_min": 0, "resolution_max": 2, "aggregation_resolution": 4, "properties": "SUM(pop) AS pop; MAX(category) AS category", "metadata": {"name": "H"}}""")
    val tiles = spark.sql("SELECT hex(tile), data FROM spark_catalog.default.h_tiles WHERE tile IS NOT NULL").collect()
    // The parents (h3core) of the three cells at resolutions 0 to 2
    assertEquals(Set("8039FFFFFFFFFFF", "81393FFFFFFFFFF", "81397FFFFFFFFFF", "82390FFFFFFFFFF", "823947FFFFFFFFF", "823957FFFFFFFFF"),
      tiles.map(_.getString(0)).toSet)
    assertTrue(tiles.map(r => ujson.read(r.getString(1))("id").str).contains("8439447FFFFFFFF"))
    val json = metadata("h_tiles", "tile IS NULL")
    val bounds = json("bounds").str.split(",").map(_.toDouble)
    // The bounds must reach at least longitudes -3.70 and 2.17 and latitudes 39.47 and 41.38; no
    // exact edges are asserted.
    assertTrue(bounds(0) < -3.70 && bounds(2) > 2.17 && bounds(1) < 39.47 && bounds(3) > 41.38)
    assertEquals(Seq("pop", "category"), attributes(json))
    assertEquals("H", json("metadata")("name").str)
    noTemporaryTables()
  }

  @Test def h3AggTilesetWithPerLevelMetadataOfOneKindInAnotherSchema(): Unit = {
    tables
    spark.sql("CREATE SCHEMA IF NOT EXISTS spark_catalog.t_other")
    // A table whose name looks temporary is made in default before writing to t_other, and it must
    // still hold its row after both calls.
    spark.sql("CREATE TABLE spark_catalog.default.xx__carto_tmp_h_num AS SELECT 1 AS kept")
    for ((output, property) <- Seq("h_num" -> "SUM(pop) AS pop", "h_str" -> "MAX(category) AS category")) {
      // The same per-level call runs once with a numeric property and once with a string property,
      // each into its own output table.
      assertEquals("Analytics Toolbox Operation Successful", row(s"""CALL_CARTO p.carto.CREATE_H3_AGG_TILESET('spark_catalog.default.t_hexes', 'spark_catalog.t_other.$output',
        '{"h3_resolution": 9, "resolution_max": 1, "aggregation_resolution": 4, "properties": "$property", "per_level_metadata": true, "metadata": {"description": "say \\"hi\\""}}');""").getString(0))
      val json = ujson.read(row(s"SELECT CAST(data AS STRING) FROM spark_catalog.t_other.$output WHERE tile IS NULL").getString(0))
      assertEquals("say \"hi\"", ujson.read(json("generator_options")("options").str)("metadata")("description").str)
    }
    assertEquals(1, row("SELECT kept FROM spark_catalog.default.xx__carto_tmp_h_num").getInt(0))
    // Dropped so that later checks, which reject any table name containing carto_tmp, don't find
    // it.
    spark.sql("DROP TABLE spark_catalog.default.xx__carto_tmp_h_num")
  }

  @Test def tilesetThroughTheDataSource(): Unit = {
    tables
    // The source reads one row per non-empty file
    val path = Files.write(Files.createTempFile("call", ".sql"), "-".getBytes).toString
    val status = spark.read.format("at_stored_procedure").option("sql",
      """CALL_CARTO p.carto.CREATE_QUADBIN_AGG_TILESET('spark_catalog.default.t_cells', 'spark_catalog.default.s_tiles', '{"quadbin_resolution": 12, "resolution_min": 0, "resolution_max": 1, "aggregation_resolution": 4}');""")
      .load(path).collect()
    assertEquals(Seq("OK"), status.map(_.getString(0)).toSeq)
    assertEquals(1L, row("SELECT count(*) FROM spark_catalog.default.s_tiles WHERE tile IS NULL").getLong(0))
  }

  @Test def optionsAreValidatedPerGenerator(): Unit = {
    tables
    val fails = (procedure: String, input: String, output: String, options: String, message: String) =>
      // Only the input gets the catalog prefix; the output is passed as given, so a two-part name
      // can be tested.
      assertFails(s"CALL_CARTO p.carto.$procedure('spark_catalog.default.$input', '$output', '$options');", message)
    fails("CREATE_VECTOR_TILESET", "t_shapes", "spark_catalog.default.bad", """{"zoom_maximum": 3}""", "Invalid option(s): zoom_maximum")
    fails("CREATE_VECTOR_TILESET", "t_shapes", "spark_catalog.default.bad", """{"zoom_min": 4, "zoom_max": 3}""", "Invalid zoom range 4 to 3")
    fails("CREATE_VECTOR_TILESET", "t_shapes", "default.bad", "{}", "It must have the form \"CATALOG.SCHEMA.TABLE\"")
    fails("CREATE_POINT_AGG_TILESET", "t_places", "spark_catalog.default.bad", """{"zoom_max": 21}""", "Invalid zoom range 0 to 21")
    fails("CREATE_POINT_AGG_TILESET", "t_places", "spark_catalog.default.bad", """{"aggregation_placement": "cell"}""", "Invalid aggregation_placement: cell")
    fails("CREATE_H3_AGG_TILESET", "t_hexes", "spark_catalog.default.bad", "{}", "h3_resolution option required")
    fails("CREATE_H3_AGG_TILESET", "t_hexes", "spark_catalog.default.bad", """{"h3_resolution": 9, "resolution_max": 6}""",
      "Resolution max is larger than input h3_resolution - aggregation resolution.")
    fails("CREATE_QUADBIN_AGG_TILESET", "t_cells", "spark_catalog.default.bad", "{}", "quadbin_resolution option required")
    fails("CREATE_QUADBIN_AGG_TILESET", "t_cells", "spark_catalog.default.bad", """{"quadbin_resolution": 12, "resolution_min": 3, "resolution_max": 2}""",
      "Resolution min must be lower than or equal to resolution max.")
    // Without if_exists: replace an existing output is kept and the call fails
    call("CREATE_QUADBIN_AGG_TILESET", "spark_catalog.default.t_cells", "kept", """{"quadbin_resolution": 12, "resolution_max": 0}""")
    // Repeating the previous call without if_exists finds kept already there and fails.
    fails("CREATE_QUADBIN_AGG_TILESET", "t_cells", "spark_catalog.default.kept", """{"quadbin_resolution": 12, "resolution_max": 0}""", "already exists")
  }
}
