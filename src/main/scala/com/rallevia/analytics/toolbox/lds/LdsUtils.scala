package com.rallevia.analytics.toolbox.lds

import java.net.{URI, URLEncoder}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Locale

import scala.util.Try

import org.apache.spark.sql.SparkSession
import org.locationtech.jts.geom.{Coordinate, GeometryFactory}
import org.locationtech.jts.io.WKBWriter
import org.locationtech.jts.io.geojson.GeoJsonReader

/** Helpers of the LDS functions and procedures: validation, options, the HTTP API and tables. */
object LdsUtils {

  private val CartoPrefix = "carto_"

  private lazy val client = HttpClient.newHttpClient()

  /** Statuses with which an async job ends without results, and the pause between status polls. */
  val FailedJobStatuses = Set("failed", "error", "cancelled")
  val JobStatusPollDelay: Long = 1000 // milliseconds

  def isValidUrl(url: String): Boolean =
    url != null && Try(new URI(url)).toOption.exists { uri =>
      Seq("http", "https").contains(Option(uri.getScheme).getOrElse("").toLowerCase(Locale.ROOT)) && uri.getHost != null
    }

  def isValidToken(token: String): Boolean = token != null && token.trim.nonEmpty

  /**
   * Splits a JSON options object into the `carto_` options, prefix dropped, and the provider
   * options. Values stay ujson values.
   */
  def extractCartoOptions(options: ujson.Value): (Map[String, Any], Map[String, Any]) = {
    val (carto, provider) = options.obj.toMap[String, Any].partition(_._1.startsWith(CartoPrefix))
    (carto.map { case (key, value) => key.stripPrefix(CartoPrefix) -> value }, provider)
  }

  def mapToUjson(map: Map[String, Any]): ujson.Value = toUjsonValue(map)

  def toUjsonValue(value: Any): ujson.Value = value match {
    case null | None => ujson.Null
    case v: ujson.Value => v
    case s: String => ujson.Str(s)
    case b: Boolean => ujson.Bool(b)
    case n: Int => ujson.Num(n)
    case n: Long => ujson.Num(n.toDouble)
    case n: Double => ujson.Num(n)
    case m: scala.collection.Map[_, _] => ujson.Obj.from(m.map { case (k, v) => k.toString -> toUjsonValue(v) })
    case a: Array[_] => ujson.Arr.from(a.map(toUjsonValue))
    case s: Iterable[_] => ujson.Arr.from(s.map(toUjsonValue))
    case other => ujson.Str(other.toString)
  }

  /** JSON numbers become Double, objects Map[String, Any] and arrays List[Any]. */
  private def fromUjson(value: ujson.Value): Any = value match {
    case ujson.Null => null
    case ujson.Str(s) => s
    case ujson.Num(n) => n
    case ujson.Bool(b) => b
    case ujson.Obj(o) => o.map { case (k, v) => k -> fromUjson(v) }.toMap
    case ujson.Arr(a) => a.map(fromUjson).toList
  }

  def responseToMap(response: Any): Map[String, Any] = response match {
    case map: Map[String, Any] @unchecked => map
    case _ => Map.empty
  }

  def responseToList(response: Any): List[Map[String, Any]] = response match {
    case list: List[_] => list.collect { case map: Map[String, Any] @unchecked => map }
    case _ => Nil
  }

  /** Drops the given keys from the map and from the maps nested in it. */
  def removeProperties(map: Map[String, Any], keys: Seq[String]): Map[String, Any] = {
    def clean(value: Any): Any = value match {
      case m: Map[String, Any] @unchecked => removeProperties(m, keys)
      case l: List[_] => l.map(clean)
      case other => other
    }
    (map -- keys).map { case (k, v) => k -> clean(v) }
  }

  /**
   * Calls the LDS API at config("api_url") + endpoint with config("token"). GET sends the data as
   * query parameters (non-string values as JSON), POST as a JSON body. A non-2xx answer raises a
   * HandlerError with its status, unless raiseOnError is false, when its body is returned.
   */
  def execute(
      method: String,
      endpoint: String,
      data: Map[String, Any],
      config: Map[String, Any],
      raiseOnError: Boolean = true
  ): Any = {
    val url = config("api_url").toString.stripSuffix("/") + endpoint
    val builder = HttpRequest.newBuilder().header("Authorization", s"Bearer ${config("token")}")
    val request = if (method.equalsIgnoreCase("GET")) {
      val query = data.collect {
        case (key, value) if value != null =>
          val text = value match {
            case s: String => s
            case other => ujson.write(toUjsonValue(other))
          }
          URLEncoder.encode(key, UTF_8) + "=" + URLEncoder.encode(text, UTF_8)
      }
      builder.uri(URI.create(if (query.isEmpty) url else url + "?" + query.mkString("&"))).GET().build()
    } else {
      builder.uri(URI.create(url)).header("Content-Type", "application/json")
        .method(method.toUpperCase(Locale.ROOT), HttpRequest.BodyPublishers.ofString(ujson.write(mapToUjson(data))))
        .build()
    }
    val response = client.send(request, HttpResponse.BodyHandlers.ofString())
    val body = Try(fromUjson(ujson.read(response.body()))).getOrElse(response.body())
    if (raiseOnError && (response.statusCode() < 200 || response.statusCode() >= 300)) {
      val message = body match {
        case m: Map[String, Any] @unchecked if m.contains("error") => m("error").toString
        case other => other.toString
      }
      throw HandlerError(response.statusCode(), message)
    }
    body
  }

  def wkbPoint(longitude: Double, latitude: Double): Array[Byte] =
    new WKBWriter().write(new GeometryFactory().createPoint(new Coordinate(longitude, latitude)))

  /** WKB of a GeoJSON geometry (or feature); null when the text holds none. */
  def geoJsonToWkb(geoJson: String): Array[Byte] =
    Try(new WKBWriter().write(new GeoJsonReader().read(geoJson))).getOrElse(null)

  def tableExists(spark: SparkSession, table: String): Boolean = spark.catalog.tableExists(table)

  /** Whether a table, or a parenthesised query, has the column. */
  def columnExists(spark: SparkSession, table: String, column: String): Boolean =
    spark.sql(s"SELECT * FROM $table LIMIT 0").columns.exists(_.equalsIgnoreCase(column.replace("`", "")))

  def isQuery(input: String): Boolean = input.trim.toLowerCase(Locale.ROOT).matches("(?s)\\(*\\s*(select|with)\\s.*")

  /** A table name in the given table's catalog and schema, made of the suffix and the id. */
  def getTemporaryTableName(table: String, id: String, suffix: String): String = {
    val parts = table.replace("`", "").split("\\.")
    (parts.dropRight(1) :+ s"${suffix}_${id.replace("-", "_")}").map(part => s"`$part`").mkString(".")
  }

  def getNumberOfRows(spark: SparkSession, table: String): Long =
    spark.sql(s"SELECT COUNT(*) FROM $table").head().getLong(0)

  /**
   * Reads the LDS stats, fails when the service's remaining quota is below the required one and
   * answers the service's provider.
   */
  def ldsCheckQuota(spark: SparkSession, service: String, required: Int, apiBaseUrl: String, apiAccessToken: String): String = {
    val stats = responseToList(execute("GET", "/v3/lds/stats", Map.empty, Map("api_url" -> apiBaseUrl, "token" -> apiAccessToken)))
    def number(value: Any): Double = value.toString.toDouble
    val quota = stats.collectFirst {
      case s if s.get("service").contains(service) && s.contains("monthly_quota") =>
        (number(s("monthly_quota")) - number(s("used_quota")), s("provider").toString)
      case s if s.contains("annual_quota") && responseToMap(s("providers")).contains(service) =>
        (number(s("annual_quota")) - number(s("used_quota")), responseToMap(s("providers"))(service).toString)
    }.getOrElse(throw HandlerError(400, s"No quota information for the $service service"))
    if (quota._1 < required) {
      throw HandlerError(429, s"Quota exceeded for the $service service: $required required, ${quota._1.toLong} available")
    }
    quota._2
  }
}
