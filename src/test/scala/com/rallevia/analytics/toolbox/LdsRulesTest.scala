/*
 * Unit-tests the LDS procedures' batch-size, provider-rate and delay rules, and the parsers that
 * turn decoded API responses into rows, without any HTTP call. Options are written as JSON and
 * passed through LdsUtils.extractCartoOptions, so the procedures see keys with the carto_ prefix
 * dropped. Responses are built by hand in the shapes the JSON decoding yields: Maps, Lists,
 * Doubles and nulls.
 */
package com.rallevia.analytics.toolbox

import org.junit.Assert._
import org.junit.Test

import com.rallevia.analytics.toolbox.lds.{GEOCODE, GEOCODE_REVERSE, GET_LDS_QUOTA_INFO, ISOLINE, LdsUtils}
import com.rallevia.analytics.toolbox.lds.createisolines.CreateIsolines
import com.rallevia.analytics.toolbox.lds.createroutes.CreateRoutes
import com.rallevia.analytics.toolbox.lds.createroutingmatrix.CreateRoutingMatrix
import com.rallevia.analytics.toolbox.lds.geocodereversetable.GeocodeReverseTable
import com.rallevia.analytics.toolbox.lds.geocodetable.GeocodeTable

/** Batch sizes, provider rates, delays and response parsers of the LDS functions and procedures. */
class LdsRulesTest {
  /**
   * Keeps only the carto_ half of the split, so {"carto_batch_size": 2.9} becomes batch_size
   * mapped to ujson.Num(2.9), with the value still a ujson value.
   */
  private def carto(json: String): Map[String, Any] = LdsUtils.extractCartoOptions(ujson.read(json))._1
  /**
   * Passes only if f throws IllegalArgumentException with exactly this message; any other
   * exception or message fails the test.
   */
  private def fails(message: String)(f: => Any): Unit =
    assertEquals(message, assertThrows(classOf[IllegalArgumentException], () => f).getMessage)

  @Test def geocodeTableBatchRateAndDelay(): Unit = {
    val p = new GeocodeTable()
    assertEquals(10000, p.calculateBatchSize("tomtom", Map.empty))
    assertEquals(200, p.calculateBatchSize("here", Map.empty))
    // A fractional option is truncated, 2.9 to 2, not rounded.
    assertEquals(2, p.calculateBatchSize("tomtom", carto("""{"carto_batch_size": 2.9}""")))
    // Zero is rejected like any non-positive value.
    fails("Option 'carto_batch_size' must be a positive number.")(p.calculateBatchSize("here", carto("""{"carto_batch_size": 0}""")))
    fails("Option 'provider_rate' must be a positive number.")(p.calculateProviderRate("here", carto("""{"carto_provider_rate": "fast"}""")))
    // The delay depends on the provider and the batch size: with a batch size of 500 it falls from
    // 60100 to 15100 ms, and another provider gets 0 by default.
    assertEquals(60100L, p.calculateProviderDelay("traveltime", Map.empty))
    assertEquals(15100L, p.calculateProviderDelay("traveltime", carto("""{"carto_batch_size": 500}""")))
    assertEquals(0L, p.calculateProviderDelay("here", Map.empty))
    // A batch larger than the provider rate is an error rather than a longer delay.
    fails("Batch size 10000 cannot be greater than the rate 60 for provider tomtom")(
      p.calculateProviderDelay("tomtom", carto("""{"carto_provider_rate": 60}""")))
  }

  @Test def isolinesAndRoutesBatchRateAndDelay(): Unit = {
    val isolines = new CreateIsolines()
    assertEquals(500, isolines.calculateBatchSize("here", Map.empty))
    // Each procedure has its own defaults; for an unknown provider, isolines use 1000 and routes
    // use 50.
    assertEquals(1000, isolines.calculateBatchSize("other", Map.empty))
    assertEquals(30100L, isolines.calculateProviderDelay("traveltime", Map.empty))
    // A boolean does not count as a number, so true is rejected.
    fails("Option 'carto_batch_size' must be a positive number.")(isolines.calculateBatchSize("here", carto("""{"carto_batch_size": true}""")))
    val routes = new CreateRoutes()
    assertEquals(100, routes.calculateBatchSize("tomtom", Map.empty))
    assertEquals(50, routes.calculateBatchSize("other", Map.empty))
    assertEquals(15100L, routes.calculateProviderDelay("traveltime", Map.empty))
    // An explicit rate and batch size together set the delay: 1200 and 60 give 3100 ms.
    assertEquals(3100L, routes.calculateProviderDelay("here", carto("""{"carto_provider_rate": 1200, "carto_batch_size": 60}""")))
    assertEquals(7, new GeocodeReverseTable().calculateBatchSize("here", carto("""{"carto_batch_size": 7}""")))
    assertEquals(10000, new GeocodeReverseTable().calculateBatchSize("here", Map.empty))
  }

  @Test def routingMatrixBatchesAndQuota(): Unit = {
    val p = new CreateRoutingMatrix()
    // Origins and destinations are batched separately; one provider takes a single origin against
    // 2000 destinations.
    assertEquals((1, 2000), (p.calculateOriginsBatchSize("traveltime", Map.empty), p.calculateDestinationsBatchSize("traveltime", Map.empty)))
    assertEquals((100, 100), (p.calculateOriginsBatchSize("here", Map.empty), p.calculateDestinationsBatchSize("here", Map.empty)))
    fails("Option 'carto_destinations_batch_size' must be a positive number.")(
      p.calculateDestinationsBatchSize("here", carto("""{"carto_destinations_batch_size": -1}""")))
    assertEquals(1750, p.ldsRoutingMatrixRequiredQuota(150, 120, 100, 100, "tomtom"))
    // For one provider the quota is every pair, 150 × 120 = 18000; the other provider needs 1750.
    assertEquals(18000, p.ldsRoutingMatrixRequiredQuota(150, 120, 100, 100, "here"))
    // No origins means no quota is needed.
    assertEquals(0, p.ldsRoutingMatrixRequiredQuota(0, 120, 100, 100, "here"))
  }

  @Test def functionResponseParsers(): Unit = {
    // An empty value list, or a result without a longitude, gives None.
    assertEquals(None, GEOCODE.processGeocodingResponse(List(Map("value" -> List()))))
    assertEquals(None, GEOCODE.processGeocodingResponse(List(Map("value" -> List(Map("latitude" -> 1.0))))))
    // A coordinate may arrive as a string, and the point is built longitude first, hence
    // wkbPoint(2, 1).
    assertArrayEquals(LdsUtils.wkbPoint(2, 1), GEOCODE.processGeocodingResponse(List(Map("value" -> List(Map("latitude" -> "1", "longitude" -> 2.0))))).get)
    val reverse = GEOCODE_REVERSE.processGeocodingReverseResponse _
    // Three response shapes are accepted for reverse geocoding.
    assertEquals(Some("a"), reverse(Map("addresses" -> List(Map("address" -> Map("freeformAddress" -> "a")))), ""))
    assertEquals(Some("b"), reverse(List(Map("formattedAddress" -> "b")), ""))
    // With a language given, only the place_name_<lang> key counts.
    assertEquals(Some("c"), reverse(Map("features" -> List(Map("place_name_fr" -> "c", "place_name" -> "d"))), "fr"))
    assertEquals(None, reverse(Map("features" -> List(Map("place_name" -> "d"))), "fr"))
    // An empty addresses list yields None even when features are present.
    assertEquals(None, reverse(Map("addresses" -> List(), "features" -> List(Map("place_name" -> "d"))), ""))
    // A Polygon without coordinates gives no isoline; a Point with coordinates gives one.
    assertEquals(None, ISOLINE.processIsolineResponse(Map("features" -> List(Map("geometry" -> Map("type" -> "Polygon"))))))
    assertTrue(ISOLINE.processIsolineResponse(Map("features" -> List(Map("geometry" ->
      Map("type" -> "Point", "coordinates" -> List(1.0, 2.0)))))).isDefined)
    val monthly = Map("monthly_quota" -> 1.0, "used_quota" -> 0.0, "provider" -> "here", "service" -> "routing")
    val annual = Map("annual_quota" -> 1.0, "used_quota" -> 0.0, "providers" -> Map())
    // Only entries that carry a monthly or annual quota are kept; the bare service entry is
    // dropped.
    assertEquals(List(monthly, annual), GET_LDS_QUOTA_INFO.processStatsResponse(List(monthly, Map("service" -> "x"), annual)))
  }

  @Test def procedureResponseParsers(): Unit = {
    val geocode = new GeocodeTable()
    // Two results for three addresses: the empty one yields no row, and the other row keeps its
    // input address 'a'.
    val batch = geocode.processGeocodingSyncBatchResponse(List(
      Map("value" -> List(Map("longitude" -> 1.0, "latitude" -> 2.0, "score" -> 0.5))), Map("value" -> List())), Seq("a", "b", "c"))
    assertEquals(List("a"), batch.map(_("address")))
    // Fields other than the coordinates, here score, go into metadata as JSON text.
    assertEquals("""{"score":0.5}""", batch.head("metadata"))
    // Both results yield empty maps: one has a string longitude and the other an error.
    assertEquals(List(Map(), Map()), geocode.processGeocodingAsyncBatchDownloadResponse(
      List(Map("value" -> List(Map("longitude" -> "1", "latitude" -> 2.0))), Map("error" -> "x"))))
    // A 'done' state answers an empty map.
    assertEquals(Map(), geocode.processGeocodingAsyncBatchStatusResponse(Map("state" -> "done"), "j"))
    val routes = new CreateRoutes()
    val download = routes.processRoutingAsyncBatchDownloadResponse(List(
      Map("value" -> Map("type" -> "LineString", "coordinates" -> List(List(0.0, 0.0), List(1.0, 1.0))),
        "metadata" -> Map("distance" -> 1.0, "points" -> List(), "legs" -> List(Map("polyline" -> "p", "n" -> 1.0)))),
      Map("error" -> "No route")))
    // Polyline fields and the points list are dropped from metadata, including those nested inside
    // legs.
    assertEquals(Map("distance" -> 1.0, "legs" -> List(Map("n" -> 1.0))), download.head("metadata"))
    assertEquals(Map("error" -> "No route"), download(1))
    // An error result is kept and merged with the route's input columns.
    assertEquals(Map("error" -> "No route", "__carto_route_id" -> 7L),
      routes.processRoutingSyncBatchResponse(Map("error" -> "No route"), Map("__carto_route_id" -> 7L)))
    val matrix = new CreateRoutingMatrix().processRoutingMatrixResponse(Map(
      "durations" -> List(10.9, null), "distances" -> List(100.0, null), "errors" -> List(null, Map("code" -> "x"))))
    // Durations and distances are truncated to whole numbers (10.9 becomes 10), nulls stay null,
    // and an error object becomes JSON text.
    assertEquals(List(Map("duration" -> 10, "distance" -> 100, "error" -> null), Map("duration" -> null, "distance" -> null, "error" -> """{"code":"x"}""")), matrix)
    val isolines = new CreateIsolines().processIsolineResponse(Map("error" -> "down", "isolines" -> List(Map("point" -> List(1.0, 2.0)))))
    // The top-level error is copied onto each isoline row, and geom is left null.
    assertEquals(List(Map("error" -> "down", "point" -> List(1.0, 2.0), "geom" -> null)), isolines)
  }
}
