/*
 * Runs SQL through the helpers imported from TestSpark and checks the toolbox's utility functions
 * end to end. Each test asserts on the returned column values or, through assertFails, on the
 * error message a bad input produces.
 */
package com.rallevia.analytics.toolbox

import scala.collection.JavaConverters._

import carto.CartoSpatialTile.{IndexScheme, Tile}
import org.junit.Assert._
import org.junit.Test

import com.rallevia.analytics.toolbox.TestSpark._

class UtilFunctionsTest {

  @Test def gzipRoundTrip(): Unit = {
    val r = row("SELECT GZIP_ENCODE(CAST('hello toolbox' AS BINARY)), CAST(GZIP_DECODE(GZIP_ENCODE(CAST('hello toolbox' AS BINARY))) AS STRING)")
    // 0x1f is the first byte of the gzip header (1f 8b), so the encoded output is real gzip and
    // not the raw input.
    assertEquals(0x1f.toByte, r.getAs[Array[Byte]](0)(0))
    assertEquals("hello toolbox", r.getString(1))
    // Input without the gzip header is rejected with the message that
    // java.util.zip.GZIPInputStream gives.
    assertFails("SELECT GZIP_DECODE(CAST('not gzip' AS BINARY))", "Not in GZIP format")
  }

  @Test def geoJsonFeatureAndCollection(): Unit = {
    val r = row("""SELECT GEOJSON_CREATE_FEATURECOLLECTION(array(
      GEOJSON_CREATE_FEATURE(7, '{"type":"multipoint","coordinates":[[1,2]]}', '{"name":"a"}')))""")
    // The output is normalised, not copied: the lowercase "multipoint" comes back as "MultiPoint"
    // and the numeric id 7 comes back as the string "7".
    assertEquals(
      """{"type":"FeatureCollection","features":[{"type":"Feature","id":"7","geometry":{"type":"MultiPoint","coordinates":[[1,2]]},"properties":{"name":"a"}}]}""",
      r.getString(0))
    // A NULL array gives NULL, not an empty collection.
    assertTrue(row("SELECT GEOJSON_CREATE_FEATURECOLLECTION(CAST(NULL AS ARRAY<STRING>))").isNullAt(0))
  }

  @Test def jsonMergeAttrs(): Unit = {
    val r = row("""SELECT JSON_MERGE_ATTRS('{"tilestats":{"layers":[{"num_attributes":[{"a":"n"}],"str_attributes":[{"a":"s"}]}]}}')""")
    // The num_attributes and str_attributes lists are joined into one attributes list, numeric
    // entries first, and both original keys are dropped.
    assertEquals("""{"tilestats":{"layers":[{"attributes":[{"a":"n"},{"a":"s"}]}]}}""", r.getString(0))
  }

  @Test def wktToId(): Unit = {
    val r = row("SELECT WKT_TO_ID('POINT (1 2)'), WKT_TO_ID('POINT (1 2)'), WKT_TO_ID('POINT (2 1)')")
    // Equal WKT gives an equal id, and swapping the coordinates gives a different one.
    assertEquals(r.getLong(0), r.getLong(1))
    assertNotEquals(r.getLong(0), r.getLong(2))
  }

  @Test def cellsJsonToProtobuf(): Unit = {
    val r = row("""SELECT CELLSJSON_TO_PROTOBUF('[{"id":"8a1fb46622dffff","properties":{"n":1.5,"s":"x"}},{"ID":"ff","PROPERTIES":{"n":2}},{"id":5256684666094862335,"properties":{"s":null}}]', 'H3')""")
    val tile = Tile.parseFrom(r.getAs[Array[Byte]](0))
    assertEquals(IndexScheme.H3, tile.getScheme)
    // "8a1fb46622dffff" and "ff" are read as hex (255). A numeric id is kept as it is, and the
    // upper-case ID and PROPERTIES keys are accepted.
    assertEquals(Seq(0x8a1fb46622dffffL, 255L, 5256684666094862335L), tile.getCells.getIndices.getValueList.asScala.map(_.longValue))
    // The third cell has no "n", so the numeric list holds just the two values that are present
    // and is not padded.
    assertEquals(Seq(1.5, 2.0), tile.getCells.getNumericPropsMap.get("n").getValueList.asScala.map(_.doubleValue))
    assertEquals("x", tile.getCells.getProperties(0).getData(0).getValue)
    // A cell with no string property and a cell whose string is null both end up with zero data
    // entries.
    assertEquals(0, tile.getCells.getProperties(1).getDataCount)
    assertEquals(0, tile.getCells.getProperties(2).getDataCount)
    assertFails("""SELECT CELLSJSON_TO_PROTOBUF('[{"id":1,"properties":{}}]', 's2')""", "Invalid scheme: s2")
  }

  @Test def sanitizeGeocodingAddressString(): Unit = {
    assertEquals("12 Main St", row("SELECT SANITIZE_GEOCODING_ADDRESS_STRING('  12\\tMain \\n  St ')").getString(0))
  }
}
