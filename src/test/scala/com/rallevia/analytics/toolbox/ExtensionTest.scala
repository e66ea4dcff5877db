/*
 * Checks that the test session carries Sedona's functions, aggregates, geometry type and planner
 * parts under the sedona_ prefix. It also checks that the parser chain lets plain SQL and
 * generated statements through.
 */
package com.rallevia.analytics.toolbox

import org.apache.spark.sql.sedona_sql.optimization.SpatialFilterPushDownForGeoParquet
import org.apache.spark.sql.sedona_sql.strategy.join.JoinQueryDetector
import org.junit.Assert._
import org.junit.Test

import com.rallevia.analytics.toolbox.TestSpark._

class ExtensionTest {

  @Test def loadsSedonaFunctionsAggregatesTypesAndPlannerParts(): Unit = {
    // Two 2 by 2 squares that overlap between x 1 and 2 union to one 3 by 2 rectangle, and the
    // separate 4 by 2 polygon has area 8.
    val r = row("""SELECT sedona_ST_Area(sedona_ST_GeomFromWKT('POLYGON ((0 0, 4 0, 4 2, 0 2, 0 0))')),
      sedona_ST_AsText(sedona_ST_Union_Aggr(g)) FROM (
        SELECT sedona_ST_GeomFromWKT('POLYGON ((0 0, 2 0, 2 2, 0 2, 0 0))') AS g
        UNION ALL SELECT sedona_ST_GeomFromWKT('POLYGON ((1 0, 3 0, 3 2, 1 2, 1 0))'))""")
    assertEquals(8.0, r.getDouble(0), 0)
    assertEquals("POLYGON ((0 0, 0 2, 1 2, 2 2, 3 2, 3 0, 2 0, 1 0, 0 0))", r.getString(1))
    assertEquals("geometry", spark.sql("SELECT sedona_ST_Point(1.0, 2.0) AS p").schema("p").dataType.typeName)
    // Only the prefixed name is registered, not the plain Sedona name.
    assertFalse(spark.catalog.functionExists("ST_Union_Aggr"))
    // The raster aggregate takes its own (raster, index) input
    spark.sql("SELECT sedona_RS_Union_Aggr(sedona_RS_MakeEmptyRaster(1, 2, 2, 0D, 0D, 1D), 1)").queryExecution.assertAnalyzed()
    val state = spark.sessionState
    // The spatial join strategy and the GeoParquet filter push-down must both be installed in this
    // session's planner and optimizer.
    assertTrue(state.planner.extraPlanningStrategies.exists(_.isInstanceOf[JoinQueryDetector]))
    assertTrue(state.optimizer.batches.flatMap(_.rules).exists(_.isInstanceOf[SpatialFilterPushDownForGeoParquet]))
    assertTrue(spark.conf.get("spark.sql.optimizer.nestedPredicatePushdown.supportedFileSources").contains("geoparquet"))
    assertEquals("true", spark.conf.get("spark.databricks.geo.st.enabled"))
  }

  @Test def parserChainPassesOrdinarySqlThrough(): Unit = {
    assertEquals(3, row("SELECT 1 + 2;").getInt(0))
    // The token is stripped before parsing, so the statement after it runs as usual and answers 4.
    assertEquals(4, row(s"${parsers.GeneratedQueryParser.GeneratedQueryToken} SELECT 2 + 2").getInt(0))
    // A call no procedure recognises is handed to Spark's parser, which rejects it
    assertFails("CALL_CARTO p.carto.NO_SUCH_PROCEDURE('a');", "PARSE_SYNTAX_ERROR")
  }
}
