/*
 * Calls each Quadbin SQL function and compares the results with cells worked out by hand from z, x
 * and y. At zoom z the grid has 2^z columns, each 360/2^z degrees wide, and y grows southward.
 * Three fixed cells anchor most checks, and `wkb` supplies binary geometry to the functions that
 * take WKB.
 */
package com.rallevia.analytics.toolbox

import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.Test

import com.rallevia.analytics.toolbox.TestSpark._

/** Quadbin functions through SQL; cells checked by hand against the encoding. */
class QuadbinTest {
  private val World = 5192650370358181887L // 0x480fffffffffffff: z 0
  private val Z4 = 5209574053332910079L // z 4, x 9, y 8
  private val Madrid = 5234261499580514303L // z 10, x 501, y 386

  /**
   * Sedona's WKT parser and WKB writer produce the binary input for QUADBIN_FROMGEOGPOINT and
   * QUADBIN_POLYFILL.
   */
  private def wkb(wkt: String) = s"sedona_ST_AsBinary(sedona_ST_GeomFromWKT('$wkt'))"
  private def longs(sql: String): Seq[Long] = row(sql).getSeq[Long](0)

  @Test def fromZxyAndToZxy(): Unit = {
    assertEquals(Z4, row("SELECT QUADBIN_FROMZXY(4, 9, 8)").getLong(0))
    assertEquals(Row(10L, 501L, 386L), row(s"SELECT QUADBIN_TOZXY(QUADBIN_FROMZXY(10, 501, 386))").getStruct(0))
    assertTrue(row("SELECT QUADBIN_TOZXY(CAST(NULL AS BIGINT))").isNullAt(0))
  }

  @Test def resolution(): Unit = assertEquals(10, row(s"SELECT QUADBIN_RESOLUTION($Madrid)").getInt(0))

  @Test def isValid(): Unit = {
    // Only Z4 is a valid cell; the value one below it, 1234 and -1 are all rejected.
    val r = row(s"SELECT QUADBIN_ISVALID($Z4), QUADBIN_ISVALID(${Z4 - 1}), QUADBIN_ISVALID(1234), QUADBIN_ISVALID(-1)")
    assertEquals(Seq(true, false, false, false), r.toSeq)
  }

  @Test def bbox(): Unit = {
    // ±85.0511287798066 is the Web-Mercator latitude limit, so the z 0 cell covers the whole
    // projected world.
    assertEquals(Seq(-180.0, -85.0511287798066, 180.0, 85.0511287798066), row(s"SELECT QUADBIN_BBOX($World)").getSeq[Double](0))
    // At z 4 each column is 360/16 = 22.5 degrees wide, so x 9 runs from 9 * 22.5 - 180 = 22.5 to
    // 45, and row y 8 begins just south of the equator.
    assertEquals(Seq(22.5, -21.943045533438177, 45.0, 0.0), row(s"SELECT QUADBIN_BBOX($Z4)").getSeq[Double](0))
  }

  @Test def boundary(): Unit = assertEquals(
    "POLYGON ((22.5 0, 22.5 -21.943045533438177, 45 -21.943045533438177, 45 0, 22.5 0))",
    row(s"SELECT QUADBIN_BOUNDARY($Z4)").getString(0))

  @Test def center(): Unit = assertEquals("POINT (0 0)", row(s"SELECT QUADBIN_CENTER($World)").getString(0))

  @Test def fromLongLat(): Unit = {
    assertEquals(Madrid, row("SELECT QUADBIN_FROMLONGLAT(-3.7038, 40.4168, 10)").getLong(0))
    // Longitude 180 and latitude -90 sit on the grid's far edge and map to the last cell, x 3 and
    // y 3 of the 4 by 4 grid at z 2.
    assertEquals(Row(2L, 3L, 3L), row("SELECT QUADBIN_TOZXY(QUADBIN_FROMLONGLAT(180, -90, 2))").getStruct(0))
  }

  @Test def fromGeogPoint(): Unit =
    assertEquals(Madrid, row(s"SELECT QUADBIN_FROMGEOGPOINT(${wkb("POINT (-3.7038 40.4168)")}, 10)").getLong(0))

  @Test def toParent(): Unit = {
    assertEquals(World, row(s"SELECT QUADBIN_TOPARENT($Madrid, 0)").getLong(0))
    // From z 10 to z 4 is six levels, so x 501 / 64 truncates to 7 and y 386 / 64 to 6.
    assertEquals(Row(4L, 7L, 6L), row(s"SELECT QUADBIN_TOZXY(QUADBIN_TOPARENT($Madrid, 4))").getStruct(0))
  }

  @Test def toChildren(): Unit = {
    val children = longs(s"SELECT QUADBIN_TOCHILDREN($Z4, 5)")
    assertEquals(4, children.size)
    assertEquals(Seq(Z4), longs(s"SELECT array_distinct(transform(QUADBIN_TOCHILDREN($Z4, 5), c -> QUADBIN_TOPARENT(c, 4)))"))
  }

  @Test def sibling(): Unit = {
    val zxy = (direction: String) => row(s"SELECT QUADBIN_TOZXY(QUADBIN_SIBLING($Z4, '$direction'))").getStruct(0)
    assertEquals(Row(4L, 9L, 7L), zxy("up"))
    assertEquals(Row(4L, 10L, 8L), zxy("Right"))
    assertEquals(Row(4L, 8L, 9L), zxy("down-left"))
    assertEquals(Row(4L, 10L, 7L), zxy("UP-RIGHT"))
    assertFails(s"SELECT QUADBIN_SIBLING($Z4, 'north')", "Invalid direction: north")
  }

  @Test def kring(): Unit = {
    // Distance 1 around an interior cell covers a 3 by 3 block.
    assertEquals(9, longs(s"SELECT QUADBIN_KRING($Z4, 1)").size)
    // At the world's corner the ring keeps only the cells inside it
    assertEquals(4, longs("SELECT QUADBIN_KRING(QUADBIN_FROMZXY(2, 0, 0), 1)").size)
  }

  @Test def kringDistances(): Unit = {
    val ring = row(s"SELECT QUADBIN_KRING_DISTANCES($Z4, 2)").getSeq[Row](0)
    // Distance 2 covers a 5 by 5 block; its outer ring has 25 - 9 = 16 cells, and the center is at
    // distance 0.
    assertEquals(25, ring.size)
    assertEquals(Seq(0L), ring.filter(_.getLong(0) == Z4).map(_.getLong(1)))
    assertEquals(16, ring.count(_.getLong(1) == 2L))
    assertTrue(row("SELECT QUADBIN_KRING_DISTANCES(CAST(NULL AS BIGINT), 1)").isNullAt(0))
  }

  @Test def distance(): Unit =
    // From x 9, y 8 to x 12, y 6 the offsets are 3 and 2, and the result 3 is the larger of them.
    assertEquals(3L, row(s"SELECT QUADBIN_DISTANCE($Z4, QUADBIN_FROMZXY(4, 12, 6))").getLong(0))

  @Test def polyfill(): Unit = {
    val cells = row(s"SELECT transform(QUADBIN_POLYFILL(${wkb("POLYGON ((-10 -10, 10 -10, 10 10, -10 10, -10 -10))")}, 4), c -> QUADBIN_TOZXY(c))")
      .getSeq[Row](0).map(r => (r.getLong(1), r.getLong(2))).toSet
    // The ±10 degree square crosses the column edge at longitude 0 and the row edge at the
    // equator, so at z 4 it touches x 7 and 8 and y 7 and 8.
    assertEquals(Set((7L, 7L), (8L, 7L), (7L, 8L), (8L, 8L)), cells)
  }

  @Test def stNumVertices(): Unit = {
    val r = row("""SELECT ST_NUMVERTICES('POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 4 2, 4 4, 2 2))'),
      ST_NUMVERTICES('LINESTRING (0 0, 1 0, 1 1, 0 0)'),
      ST_NUMVERTICES('MULTIPOLYGON (((0 0, 1 0, 1 1, 0 0)), ((5 5, 6 5, 6 6, 5 6, 5 5)))')""")
    // Each polygon ring is counted without its closing point (4 + 3 = 7 and 3 + 4 = 7), while the
    // closed linestring keeps all 4.
    assertEquals(Seq(7, 4, 7), r.toSeq)
    assertFails("SELECT ST_NUMVERTICES('GEOMETRYCOLLECTION (POINT (1 1))')", "Unsupported geometry type")
  }
}
