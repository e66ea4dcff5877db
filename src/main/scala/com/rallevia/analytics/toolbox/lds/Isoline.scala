/*
 * Computes an isoline area around an origin point, given as WKB with a travel mode, range and
 * options, through an HTTP service and returns its geometry as WKB, or null. ISOLINE plugs execute
 * into ATFunction as a Spark expression. Execute validates the URL and token, builds the query and
 * sends one GET request. processIsolineResponse then turns the first returned feature's geometry
 * into WKB.
 */
package com.rallevia.analytics.toolbox.lds

import com.rallevia.analytics.toolbox.ATFunction
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._
import org.locationtech.jts.io.WKBReader

case class ISOLINE(inputExpressions: Seq[Expression]) extends
  ATFunction(ISOLINE.execute _) {

  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(inputExpressions = newChildren)
}

object ISOLINE {

  /**
   * Gives None when "features" is absent, not a list or empty, or when the first feature's
   * geometry lacks "coordinates". The geometry map is written back to GeoJSON text before
   * conversion.
   */
  def processIsolineResponse(response: Map[String, Any]): Option[Array[Byte]] = {
    response.get("features").collect {
      case features: List[Any] if features.nonEmpty =>
        features.head.asInstanceOf[Map[String, Any]].get("geometry").collect {
          case geometry: Map[String, Any] if geometry.contains("coordinates") =>
            val geoJsonString = ujson.write(LdsUtils.toUjsonValue(geometry))
            LdsUtils.geoJsonToWkb(geoJsonString)
        }
    }.flatten
  }

  private def execute(apiBaseUrl: String,
          apiAccessToken: String,
          origin: Array[Byte],
          mode: String,
          rangeValue: Int,
          rangeType: String,
          options: String
         ): Array[Byte] = {

    // Both checks run before any parsing or request, so a bad URL gives status 400 and a bad token
    // 401.
    if(!LdsUtils.isValidUrl(apiBaseUrl)) {
      throw HandlerError(status = 400, message = "Invalid API URL")
    }

    if(!LdsUtils.isValidToken(apiAccessToken)) {
      throw HandlerError(status = 401, message = "Invalid token")
    }

    val config = Map("api_url" -> apiBaseUrl, "token" -> apiAccessToken)

    val method = "GET"
    val endpoint = "/v3/lds/isolines"

    val geom = new WKBReader().read(origin)
    // Only the first coordinate is used, so a point at x 2.35, y 48.85 is sent as origin
    // "2.35,48.85".
    val longitude = geom.getCoordinate.getX
    val latitude = geom.getCoordinate.getY

    // Build query
    val (cartoOptions, providerOptions) = LdsUtils.extractCartoOptions(ujson.read(if (options.isEmpty) "{}" else options))

    // Options left over after extractCartoOptions are serialized again. An empty options string is
    // read as "{}".
    val stringifiedOptions = if (providerOptions.nonEmpty) ujson.write(LdsUtils.mapToUjson(providerOptions)) else "{}"

    val data = Map(
      "origin" -> s"$longitude,$latitude",
      "mode" -> mode,
      "range" -> rangeValue,
      "range_type" -> rangeType,
      "options" -> stringifiedOptions
    )

    // API request
    val response = LdsUtils.execute(method, endpoint, data, config)

    // Responses that are not a map yield null
    val responseData = response match {
      case response: Map[String, Any] => processIsolineResponse(response)
      case _ => None
    }

    // An absent geometry becomes null for Spark.
    responseData.orNull
  }

}
