/*
 * Runs toolbox SQL functions through the test session and compares each result with a value
 * computed independently, using H3Core for the H3 cases.
 */
package com.rallevia.analytics.toolbox

import scala.collection.JavaConverters._

import com.uber.h3core.H3Core
import org.junit.Assert._
import org.junit.Test

import com.rallevia.analytics.toolbox.TestSpark._

class FunctionsTest {

  @Test def kernelWeight(): Unit = {
    // 'Gaussian' with a capital passes alongside lower-case names.
    val r = row("SELECT KERNEL_WEIGHT(0.5, 'triangular'), KERNEL_WEIGHT(0.0, 'Gaussian'), KERNEL_WEIGHT(1.0, 'bounded_gaussian')")
    assertEquals(0.5, r.getDouble(0), 1e-12)
    // The Gaussian kernel at 0 is 1/sqrt(2π).
    assertEquals(1 / math.sqrt(2 * math.Pi), r.getDouble(1), 1e-12)
    assertEquals(math.exp(-4.5) / math.sqrt(2 * math.Pi), r.getDouble(2), 1e-12)
    // An unknown kernel name fails with a message naming it.
    assertFails("SELECT KERNEL_WEIGHT(0.5, 'cosine')", "Unknown kernel function: cosine")
  }

  @Test def tilerSimplifyTolerance(): Unit = {
    val r = row("SELECT TILER_SIMPLIFY_TOLERANCE(0, 'meters'), TILER_SIMPLIFY_TOLERANCE(3, 'degrees')")
    assertEquals(2 * math.Pi * 6378137.0 / 2048, r.getDouble(0), 1e-9)
    assertEquals(360.0 / 8 / 2048, r.getDouble(1), 1e-12)
  }

  @Test def h3ToH3IntParent(): Unit = {
    val h3 = H3Core.newInstance()
    val cell = h3.latLngToCell(40.4, -3.7, 9)
    // The SQL function must agree with H3Core's own parent of the same cell at resolution 5.
    assertEquals(h3.cellToParent(cell, 5), row(s"SELECT H3_TOH3INTPARENT($cell, 5)").getLong(0))
  }

  @Test def h3Bbox(): Unit = {
    val boundary = H3Core.newInstance().cellToBoundary("89390cb1b0bffff").asScala
    val bbox = row("SELECT H3_BBOX(H3_BOUNDARYASWKB('89390cb1b0bffff'))").getSeq[Double](0)
    // The expected box is built in the order xmin, ymin, xmax, ymax from the longitudes and
    // latitudes of the cell boundary.
    assertEquals(Seq(boundary.map(_.lng).min, boundary.map(_.lat).min, boundary.map(_.lng).max, boundary.map(_.lat).max), bbox)
  }
}
