/*
 * Reverse geocodes a point as a Spark SQL function by sending its coordinates to the LDS geocoding
 * API and returning one address string. The case class wraps the five string and byte arguments
 * into a typed function that calls execute. execute checks the URL and token, decodes the WKB
 * point, splits the options JSON and calls LdsUtils.execute. The parsed reply then goes to
 * processGeocodingReverseResponse, which picks the first result's address text.
 */
package com.rallevia.analytics.toolbox.lds

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._
import org.locationtech.jts.io.WKBReader
import com.rallevia.analytics.toolbox.ATFunction

/**
  *  Reverse geocoding.
  *
  *  @param inputExpressions  Sequence of input Spark SQL Expressions. These expressions must resolve to:
  *
  *                           - apiBaseUrl: LDS Base API URL.
  *                           - apiAccessToken: LDS API access key.
  *                           - wkbPoint: The input point Geometry (in WKB format) to reverse geocode.
  *                           - language: Language to return results in.
  *                           - options: Additional options, passed as a JSON object string.
  *
  */
case class GEOCODE_REVERSE(inputExpressions: Seq[Expression]) extends ATFunction(Seq(
  inferrableFunction5(
    (apiBaseUrl: String, apiAccessToken: String, wkbPoint: Array[Byte], language: String, options: String) =>
      GEOCODE_REVERSE.execute(apiBaseUrl, apiAccessToken, wkbPoint, language, options)
  )
)) {
  /**
   * Spark calls this when it rebuilds the expression tree, so the new children must keep the same
   * five-argument order.
   */
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = {
    copy(newChildren)
  }
}

object GEOCODE_REVERSE {

  /**
   * Accepts three reply shapes, tried in order, so a map holding both "addresses" and "features"
   * is read through "addresses". Only the first list entry is used. Any other shape, or a
   * non-string value, gives None.
   */
  def processGeocodingReverseResponse(response: Any, language: String = ""): Option[String] = {

    def isListOfMap(x: Any): Boolean = x match {
      // Only the head is type-checked, so later entries that are not maps are not detected here.
      case lst: List[Any] => lst.nonEmpty && lst.headOption.exists(_.isInstanceOf[Map[String, Any]])
      case _ => false
    }

    response match {
      case m: Map[String, Any] if m.contains("addresses") =>
        m.get("addresses") match {
          case Some(addresses) if isListOfMap(addresses) =>
            addresses.asInstanceOf[List[Map[String, Any]]].headOption.flatMap { x =>
              x.get("address").flatMap {
                case addrMap: Map[String, Any] =>
                  addrMap.get("freeformAddress").collect {
                    case s: String => s
                  }
                case _ => None
              }
            }
          case _ => None
        }

      case lst: List[Any] if isListOfMap(lst) =>
        lst.asInstanceOf[List[Map[String, Any]]].headOption.flatMap { feature =>
          feature.get("formattedAddress").collect {
            case s: String => s
          }
        }

      case m: Map[String, Any] if m.contains("features") =>
        m.get("features") match {
          case Some(features) if isListOfMap(features) =>
            features.asInstanceOf[List[Map[String, Any]]].headOption.flatMap { feature =>
              // With language "fr" the key read is "place_name_fr", and plain "place_name" is not
              // used as a fallback.
              if (language.nonEmpty) {
                feature.get(s"place_name_$language").collect {
                  case s: String => s
                }
              } else {
                feature.get("place_name").collect {
                  case s: String => s
                }
              }
            }
          case _ => None
        }

      case _ => None
    }
  }

  private def execute(apiBaseUrl: String, apiAccessToken: String, wkbPoint: Array[Byte], language: String, options: String): String = {
    // Validate inputs
    if (!LdsUtils.isValidUrl(apiBaseUrl)) {
      // The URL is checked before the token, so input with both wrong reports 400.
      throw HandlerError(400, "Invalid API URL")
    }

    if (!LdsUtils.isValidToken(apiAccessToken)) {
      throw HandlerError(401, "Invalid token")
    }

    // Prepare execution parameters
    val config = Map("api_url" -> apiBaseUrl, "token" -> apiAccessToken)
    val method = "GET"
    val endpoint = "/v3/lds/geocoding/reverse"

    val geom = new WKBReader().read(wkbPoint)

    // An empty options string is treated as "{}". Only the provider part of the split options is
    // sent on.
    val (cartoOptions, providerOptions) = LdsUtils.extractCartoOptions(ujson.read(if (options.isEmpty) "{}" else options))
    val stringifiedOptions = if (providerOptions.nonEmpty) ujson.write(LdsUtils.mapToUjson(providerOptions)) else "{}"

    // Coordinates come from the geometry's first coordinate, x as longitude. "lang" is added only
    // when a language is given.
    val data = Map(
      "lon" -> geom.getCoordinate.x,
      "lat" -> geom.getCoordinate.y,
      "options" -> stringifiedOptions
    ) ++ (if (language.nonEmpty) Map("lang" -> language) else Map.empty)

    // Make request & process it
    val response = LdsUtils.execute(method, endpoint, data, config)
    // When no address is found, the SQL result is null.
    processGeocodingReverseResponse(response, language).orNull
  }
}
