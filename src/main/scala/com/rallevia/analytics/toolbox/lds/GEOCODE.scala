/*
 * Geocodes an address into a WKB point through a remote location service, as a Spark SQL
 * expression. GEOCODE passes its child expressions to ATFunction with execute as the callback.
 * execute checks the URL and token, sends a GET request through LdsUtils.execute, and passes a
 * list response to processGeocodingResponse, which reads coordinates from the first result.
 */
package com.rallevia.analytics.toolbox.lds

import com.rallevia.analytics.toolbox.ATFunction
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._

case class GEOCODE(
    inputExpressions: Seq[Expression]
) extends ATFunction(
      GEOCODE.execute _
    ) {

  /**
   * Spark rebuilds the node with new children during plan rewrites, so copying keeps the same
   * callback bound to the new inputs.
   */
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression =
    copy(inputExpressions = newChildren)

}

object GEOCODE {

  // Builds a WKB point from the first result of the first response entry, if it has coordinates
  def processGeocodingResponse(
      response: List[Map[String, Any]]
  ): Option[Array[Byte]] =
    // Each check guards a later cast or head call, so a missing entry, "value" list or coordinate
    // gives None rather than an exception.
    if (
      response.nonEmpty
      && response.head.contains("value")
      && response.head("value").isInstanceOf[List[Map[String, Any]]]
      && response.head("value").asInstanceOf[List[Map[String, Any]]].nonEmpty
      && response
        .head("value")
        .asInstanceOf[List[Map[String, Any]]]
        .head
        .contains("latitude")
      && response
        .head("value")
        .asInstanceOf[List[Map[String, Any]]]
        .head
        .contains("longitude")
    ) {
      val value = response.head("value").asInstanceOf[List[Map[String, Any]]]
      val longitude = value.head("longitude").toString.toDouble
      val latitude = value.head("latitude").toString.toDouble
      Some(LdsUtils.wkbPoint(longitude, latitude))
    } else
      None

  private def execute(
      apiBaseUrl: String,
      apiAccessToken: String,
      address: String,
      country: String,
      options: String
  ): Array[Byte] = {
    // Both checks run before any request, and a bad URL is reported (400) ahead of a bad token
    // (401).
    if (!LdsUtils.isValidUrl(apiBaseUrl))
      throw HandlerError(400, "Invalid API URL")
    if (!LdsUtils.isValidToken(apiAccessToken))
      throw HandlerError(401, "Invalid token")

    val config = Map("api_url" -> apiBaseUrl, "token" -> apiAccessToken)
    val method = "GET"
    val endpoint = "/v3/lds/geocoding/geocode"

    val (cartoOptions, providerOptions) =
      // An empty options string is parsed as an empty JSON object. Only the provider options are
      // sent on, as a JSON string, and "{}" is sent when there are none.
      LdsUtils.extractCartoOptions(ujson.read(if (options.isEmpty) "{}" else options))
    val stringifiedOptions = if (providerOptions.nonEmpty) {
      ujson.write(LdsUtils.mapToUjson(providerOptions))
    } else {
      "{}"
    }

    val data = scala.collection.mutable
      .Map(
        "address" -> address,
        "options" -> stringifiedOptions
      ) ++
      (if (country.nonEmpty) Map("country" -> country)
       else Map.empty)

    // A non-list response, or a list without a usable first result, makes the expression return
    // null.
    LdsUtils.execute(method, endpoint, data.toMap, config) match {
      case content: List[Map[String, Any]] =>
        processGeocodingResponse(content).orNull
      case _ =>
        null
    }
  }

}
