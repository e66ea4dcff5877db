/*
 * Decodes GEOJSON_TO_MVT output with protobuf's UnknownFieldSet, following the vector tile field
 * numbers by hand: tile field 3 holds layers; a layer holds name 1, features 2, keys 3, values 4
 * and extent 5; a feature holds id 1, tags 2, type 3 and geometry 4. Tags and geometry are packed
 * varints read by `packed`, and `commands` turns the geometry into absolute tile coordinates,
 * which are compared with hand-computed pixels.
 */
package com.rallevia.analytics.toolbox

import scala.collection.JavaConverters._

import com.google.protobuf.{ByteString, CodedInputStream, UnknownFieldSet}
import org.junit.Assert._
import org.junit.Test

import com.rallevia.analytics.toolbox.TestSpark._

class MvtTest {
  private val Collection = """GEOJSON_CREATE_FEATURECOLLECTION(array(
    GEOJSON_CREATE_FEATURE(1, '{"type":"point","coordinates":[10,10]}', '{"name":"p","rank":1}'),
    GEOJSON_CREATE_FEATURE(2, '{"type":"linestring","coordinates":[[5,5],[15,12]]}', '{"name":"l"}'),
    GEOJSON_CREATE_FEATURE(3, '{"type":"polygon","coordinates":[[[2,2],[12,2],[12,12],[2,12],[2,2]],[[4,4],[6,4],[6,6],[4,6],[4,4]]]}', '{"rank":-3}')))"""

  private def fields(bytes: ByteString) = UnknownFieldSet.parseFrom(bytes).asMap.asScala
  private def strings(f: UnknownFieldSet.Field) = f.getLengthDelimitedList.asScala.map(_.toStringUtf8)
  private def packed(f: UnknownFieldSet.Field): Seq[Int] = {
    // A packed field arrives as one length-delimited entry, so only element 0 is read and then
    // split into varints until the stream ends.
    val in = CodedInputStream.newInstance(f.getLengthDelimitedList.get(0).toByteArray)
    Iterator.continually(in).takeWhile(!_.isAtEnd).map(_.readRawVarint32()).toList
  }
  /** Absolute MoveTo/LineTo points and ClosePath ('Z') of a geometry command stream. */
  private def commands(geometry: Seq[Int]): Seq[Any] = {
    var (x, y, i) = (0, 0, 0)
    val out = Seq.newBuilder[Any]
    while (i < geometry.size) {
      // The low three bits are the command (1 MoveTo, 2 LineTo, 7 ClosePath) and the rest the
      // repeat count, so 9 is one MoveTo and 7 is a ClosePath.
      val (command, count) = (geometry(i) & 7, geometry(i) >> 3)
      i += 1
      if (command == 7) out += 'Z'
      else (1 to count).foreach { _ =>
        // Parameters are zig-zag deltas from the previous point (3640 decodes to 1820, 5 to -3),
        // and the running x and y make the output absolute.
        x += (geometry(i) >>> 1) ^ -(geometry(i) & 1)
        y += (geometry(i + 1) >>> 1) ^ -(geometry(i + 1) & 1)
        i += 2
        out += ((if (command == 1) 'M' else 'L', x, y))
      }
    }
    out.result()
  }

  @Test def encodesTheFeaturesOfATile(): Unit = {
    val r = row(s"SELECT GEOJSON_TO_MVT(4, 8, 7, $Collection, 64, 4096), GEOJSON_TO_MVT(4, 0, 0, $Collection, 64, 4096)")
    // Tile 4/0/0 holds none of the features, so the encoding is empty.
    assertEquals(0, r.getAs[Array[Byte]](1).length)
    val layers = fields(ByteString.copyFrom(r.getAs[Array[Byte]](0)))(3).getLengthDelimitedList.asScala
    assertEquals(1, layers.size)
    val layer = fields(layers.head)
    assertEquals(Seq("default"), strings(layer(1)))
    assertEquals(Seq(4096L), layer(5).getVarintList.asScala)
    val keys = strings(layer(3))
    val values = layer(4).getLengthDelimitedList.asScala.map(fields)
    val features = layer(2).getLengthDelimitedList.asScala.map(fields).map { f =>
      val tags = packed(f(2)).grouped(2).map { case Seq(k, v) =>
        // Only a value's first field is used: field 1 gives a string, any other its raw varint,
        // which is why the sint rank -3 reads as 5.
        keys(k) -> values(v).map { case (n, field) => if (n == 1) strings(field).head else field.getVarintList.get(0) }.head
      }.toMap
      (f(1).getVarintList.get(0), f(3).getVarintList.get(0), tags, commands(packed(f(4))))
    }
    // Tile pixels of z4/x8/y7: x = ((lon / 360 + 0.5) * 16 - 8) * 4096, y from Web-Mercator
    assertEquals(Seq(
      (1L, 1L, Map("name" -> "p", "rank" -> 1L), Seq(('M', 1820, 2266))),
      (2L, 2L, Map("name" -> "l"), Seq(('M', 910, 3185), ('L', 2731, 1895))),
      (3L, 3L, Map("rank" -> 5L /* sint -3, zig-zag */), Seq(('M', 2185, 3732), ('L', 364, 3732), ('L', 364, 1895), ('L', 2185, 1895), 'Z',
        ('M', 728, 3002), ('L', 728, 3367), ('L', 1092, 3367), ('L', 1092, 3002), 'Z'))
    ), features)
  }

  @Test def malformedGeoJsonFails(): Unit =
    assertFails("SELECT GEOJSON_TO_MVT(4, 8, 7, '{\"type\": \"FeatureCollection\"', 64, 4096)", "Failed to convert GeoJSON to MVT")
}
