/*
 * Reads point geometries from an input table or query, sends their distinct coordinates in batches
 * to a remote isoline batch endpoint, and writes every input row with its returned isoline and any
 * error into a new output table. initializeParams must run before execute, because execute reads
 * only the mutable fields it fills. execute copies the input into a temporary table with center
 * coordinates. It then pages through the distinct coordinates with sizes from calculateBatchSize,
 * spacing calls by calculateProviderDelay. Each page goes to runService, which writes a batch
 * table that is merged back by coordinate. processIsolineResponse turns the raw response into rows
 * of error, point and WKB geometry.
 */
package com.rallevia.analytics.toolbox.lds.createisolines

import java.util.UUID

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.types.ArrayType
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.types.BinaryType

import com.rallevia.analytics.toolbox.stored.procedures.StoredProcedure
import com.rallevia.analytics.toolbox.lds.LdsUtils
import com.rallevia.analytics.toolbox.lds.HandlerError

/**
  * CREATE_ISOLINES stored procedure implementation.
  */
class CreateIsolines extends StoredProcedure {
  override def name: String = "CREATE_ISOLINES"

  /**
   * Positional parameters land here in initializeParams; execute and runService read them later,
   * so calling them earlier sees the empty defaults.
   */
  var apiBaseUrl: String = ""
  var apiAccessToken: String = ""
  var input: String = ""
  var outputTable: String = ""
  var geomColumn: String = ""
  var mode: String = ""
  var rangeValue: Long = 0
  var rangeType: String = ""
  var options: ujson.Value = ujson.Obj()

  /**
   * Temporary column for the WKB isoline; the final CREATE TABLE renames it to geom.
   */
  val isoColumn = "__iso_geom"
  /**
   * Holds a JSON object with an error key, or NULL when the batch returned no error.
   */
  val errorColumn = "carto_isoline_metadata"

  // batch sizes for providers
  val batchSizes = Map[String, Int](
    "traveltime" -> 1000,
    "tomtom" -> 1000,
    "here" -> 500,
    "mapbox" -> 200
  )
  val defaultBatchSize = 1000

  // get batch size from options or provider
  def calculateBatchSize(provider: String, cartoOptions: Map[String, Any]): Int = {
    // A batch_size option must be a ujson.Num of at least 1 and is truncated, so 250.7 becomes
    // 250; any other type or value throws. When absent, 0 means fall back to the provider table.
    val userDefinedBatchSize = cartoOptions.get("batch_size") match {
      case Some(size) => size match {
        case n: ujson.Num if n.num >= 1 => n.num.toInt
        case _ => throw new IllegalArgumentException("Option 'carto_batch_size' must be a positive number.")
      }
      case _ => 0
    }
    if (userDefinedBatchSize > 0) {
      userDefinedBatchSize
    } else {
      // Unknown providers get defaultBatchSize, so for example "foo" yields 1000.
      batchSizes.getOrElse(provider, defaultBatchSize)
    }
  }

  // provider rates in requests per minute
  val defaultProviderRates = Map[String, Int](
    "traveltime" -> 2000
  )

  // default to unlimited provider rate
  val defaultProviderRate = 0

  /**
   * Same validation as calculateBatchSize, but for provider_rate; only traveltime has a default
   * limit, and 0 means no limit.
   */
  def calculateProviderRate(provider: String, cartoOptions: Map[String, Any]): Int = {
    val userDefinedProviderRate = cartoOptions.get("provider_rate") match {
      case Some(rate) => rate match {
        case n: ujson.Num if n.num >= 1 => n.num.toInt
        case _ => throw new IllegalArgumentException("Option 'provider_rate' must be a positive number.")
      }
      case _ => 0
    }

    if (userDefinedProviderRate > 0) {
      userDefinedProviderRate
    } else {
      defaultProviderRates.getOrElse(provider, defaultProviderRate)
    }
  }

  // extra milliseconds added to every computed delay
  val delayMargin: Long = 100

  /**
   * Example for traveltime with no options: rate 2000, batch 1000, 2 batches per minute, so 60000
   * / 2 = 30000 plus the 100 ms margin gives 30100 ms between batch starts.
   */
  def calculateProviderDelay(provider: String, cartoOptions: Map[String, Any]): Long = {
    val rate = calculateProviderRate(provider, cartoOptions)
    val batchSize = calculateBatchSize(provider, cartoOptions)

    // A batch larger than the per-minute rate could never fit within one minute's allowance, so it
    // is rejected; this check only applies when a rate is set.
    if (rate > 0 && batchSize > rate) {
      throw new IllegalArgumentException(s"Batch size $batchSize cannot be greater than the rate $rate for provider $provider")
    }

    // how many batches need to be executed per minute
    val batchesPerMinute = if (rate > 0) {
      rate.toDouble / batchSize
    } else {
      0
    }

    // there is no delay if the provider has no limits
    if (batchesPerMinute > 0) {
      (60000.toDouble / batchesPerMinute).toLong + delayMargin
    } else {
      0
    }
  }

  /**
  * CREATE_ISOLINES custom implementation of initializeParams.
  */
  override def initializeParams(params: Array[String]): Unit = {
    // Parameters are positional, indices 0 to 8; a shorter array throws
    // ArrayIndexOutOfBoundsException before any missing-parameter message.
    apiBaseUrl = params(0)
    if (apiBaseUrl.isEmpty) {
      throw HandlerError(400, "api_base_url parameter is missing")
    }

    apiAccessToken = params(1)
    if (apiAccessToken.isEmpty) {
      throw HandlerError(401, "api_access_token parameter is missing")
    }

    input = params(2)
    if (input.isEmpty) {
      throw HandlerError(400, "input parameter is missing")
    }

    if (params(3).isEmpty) {
      throw HandlerError(400, "output_table parameter is missing")
    }

    // Backticks are stripped before splitting, so `cat`.schema.tbl becomes three parts, each
    // re-quoted as `cat`.`schema`.`tbl`; a name whose part contains a dot cannot be given.
    val outputParts = params(3).replace("`", "").split("\\.")
    if (outputParts.size != 3) {
      throw HandlerError(400, "output_table must be in format: catalog.schema.table")
    }
    outputTable = outputParts.map(part => s"`$part`").mkString(".")

    geomColumn = params(4).replace("`", "")
    if (geomColumn.isEmpty) {
      throw HandlerError(400, "geom_column parameter is missing")
    }
    // Re-quoted so the column can be embedded directly in the SQL built by execute.
    geomColumn = s"`$geomColumn`"

    mode = params(5)
    if (mode.isEmpty) {
      throw HandlerError(400, "mode parameter is missing")
    }

    // toLong throws NumberFormatException on empty or non-numeric text, so the missing message
    // below is reached only for an explicit 0.
    rangeValue = params(6).toLong
    if (rangeValue == 0) {
      throw HandlerError(400, "range_value parameter is missing")
    }

    rangeType = params(7)
    if (rangeType.isEmpty) {
      throw HandlerError(400, "range_type parameter is missing")
    }

    // An empty string yields an empty object; anything else must be valid JSON or ujson.read
    // throws.
    options = if (params(8).isEmpty) ujson.Obj() else ujson.read(params(8))
  }

  /**
   * A per-isoline error wins over the response-wide one. The geometry comes from
   * geom.features[0].geometry and is kept only if it has coordinates. It is then re-serialized to
   * GeoJSON and converted to WKB; a missing step anywhere leaves geom null.
   */
  private def processIsoline(isoline: Map[String, Any], generalError: Option[String]) = {
    val error = isoline.get("error").orElse(generalError).getOrElse(null)
    val point = isoline.get("point").getOrElse(null)
    val geom = isoline.get("geom")
      .flatMap { case geomMap: Map[_, _] => Some(geomMap.asInstanceOf[Map[String, Any]])  case _ => None }
      .flatMap { geomMap => geomMap.get("features") }
      .flatMap { case features: List[_] => features.headOption case _ => None }
      .map(firstFeature => firstFeature.asInstanceOf[Map[String, Any]])
      .flatMap { firstFeature => firstFeature.get("geometry") }
      .flatMap { case geometry: Map[_, _] => Some(geometry.asInstanceOf[Map[String, Any]]) case _ => None }
      .flatMap { geometry => geometry.get("coordinates").map(_ => geometry) }
      .map(geometry => LdsUtils.geoJsonToWkb(ujson.write(LdsUtils.toUjsonValue(geometry))))
      .getOrElse(null)

    Map[String, Any](
      "error" -> error,
      "point" -> point,
      "geom" -> geom
    )
  }

  def processIsolineResponse(response: Any): List[Map[String, Any]] = {
    val responseMap = LdsUtils.responseToMap(response)
    // Only a string error is kept; other error values are ignored.
    val generalError = responseMap.get("error").flatMap { case errorMsg: String => Some(errorMsg) case _ => None }
    responseMap.get("isolines") match {
      // The element type is not checked at runtime because of erasure; any non-list isolines value
      // gives an empty result.
      case Some(isolines: List[Map[String, Any]] @unchecked) =>
        isolines
          .map(isoline => processIsoline(isoline, generalError))
      case _ => List()
    }
  }

  /**
  * CREATE_ISOLINES custom implementation of runService.
  */
  def runService(
    spark: SparkSession,
    points: Seq[Seq[Double]],
    options: Map[String, Any],
    tmpTableName: String
  ): Unit = {
    val config = Map[String, Any](
      "api_url" -> apiBaseUrl,
      "token" -> apiAccessToken
    )

    val method = "POST"
    val endpoint = "/v3/lds/isolines/batch"

    // Options are sent as a JSON-encoded string field, not as a nested object.
    val stringifiedOptions = if (options.nonEmpty) ujson.write(LdsUtils.mapToUjson(options)) else "{}"

    val data = Map[String, Any](
      "points" -> points,
      "mode" -> mode,
      "range" -> rangeValue.toString,
      "range_type" -> rangeType,
      "options" -> stringifiedOptions
    )

    val response = LdsUtils.execute(method, endpoint, data, config, false)
    val processedIsolineResponse = processIsolineResponse(response)

    // Field order must match the schema below: error, point, geom.
    val rows = processedIsolineResponse
      .map(record => Row(record("error"), record("point"), record("geom")))

    val schema = new StructType()
      .add("error", StringType, nullable = true)
      .add("point", ArrayType(DoubleType), nullable = true)
      .add("geom", BinaryType, nullable = true)

    import scala.collection.JavaConverters._
    val javaRows = rows.asJava
    val df = spark.createDataFrame(javaRows, schema)
    // Overwrite lets every loop iteration in execute reuse the same batch table name.
    df.write.mode("overwrite").saveAsTable(tmpTableName)
  }

  /**
  * CREATE_ISOLINES custom implementation of execute.
  */
  override def execute(spark: SparkSession): Unit = {
    // Validation happens before any table is created, so these failures leave nothing to clean up.
    if (!LdsUtils.isValidUrl(apiBaseUrl)) {
      throw HandlerError(400, "Invalid API URL")
    }

    if (!LdsUtils.isValidToken(apiAccessToken)) {
      throw HandlerError(401, "Invalid token")
    }

    if (LdsUtils.tableExists(spark, outputTable)) {
      throw new Exception("The output table to store the table already exists. Please, use a different output table name and try again.")
    }

    // A query is wrapped in parentheses so it can sit in the FROM clause as a subquery.
    val actualInput = if (LdsUtils.isQuery(input)) s"($input)" else input

    val (cartoOptions, providerOptions) = LdsUtils.extractCartoOptions(options)

    val id = UUID.randomUUID.toString
    val temporaryOutputTable = LdsUtils.getTemporaryTableName(outputTable, id, "__carto_tmp_output")
    val temporaryBatchTable = LdsUtils.getTemporaryTableName(outputTable, id, "__carto_tmp_batch")

    // Only a literal JSON true keeps the original geometry; any other value drops it.
    if (cartoOptions.get("keep_orig_geom").contains(ujson.True)) {
      spark.sql(
        s"""
          |CREATE TABLE $temporaryOutputTable AS
          |SELECT * EXCEPT($geomColumn), $geomColumn AS orig_geom, ST_X($geomColumn) AS __center_lon, ST_Y($geomColumn) AS __center_lat 
          |FROM $actualInput
          |""".stripMargin)
    } else {
      spark.sql(
        s"""
          |CREATE TABLE $temporaryOutputTable AS
          |SELECT * EXCEPT($geomColumn), ST_X($geomColumn) AS __center_lon, ST_Y($geomColumn) AS __center_lat 
          |FROM $actualInput
          |""".stripMargin)
    }

    try {
      spark.sql(s"ALTER TABLE $temporaryOutputTable ADD COLUMNS ($isoColumn BINARY, $errorColumn STRING)")

      val totalRows = LdsUtils.getNumberOfRows(spark, temporaryOutputTable)

      val requiredQuotaQuery = s"""
          SELECT COUNT(DISTINCT __center_lon, __center_lat)
          FROM $temporaryOutputTable
      """
      // Quota is charged per distinct coordinate pair, not per row, matching what the loop sends.
      val requiredQuotaResult = spark.sql(requiredQuotaQuery).collect().headOption
      val requiredQuota = requiredQuotaResult
        .map(row => row.getLong(0))
        .getOrElse(0L)
        .toInt

      // check quota
      val provider = LdsUtils.ldsCheckQuota(
        spark,
        "isolines",
        requiredQuota,
        apiBaseUrl,
        apiAccessToken
      )

      // The provider returned by the quota check picks the default batch size and rate.
      val batchSize = calculateBatchSize(provider, cartoOptions)
      var startTime: Long = 0
      val delay: Long = calculateProviderDelay(provider, cartoOptions)

      // Offsets step over the total row count, but each page is over distinct coordinates. With
      // duplicates, later pages come back empty and are skipped below; for example, 10 rows with 4
      // distinct points and batch 3 give offsets 0, 3, 6, 9, and only 0 and 3 send requests.
      for (offset <- 0 until totalRows.toInt by batchSize) {
        // select unique coordinates
        val coordinatesArray = spark.sql(s"""
          SELECT collect_set(array(__center_lon, __center_lat)) AS coordinates_array
          FROM (
            SELECT DISTINCT __center_lon, __center_lat
              FROM $temporaryOutputTable
              WHERE __center_lon IS NOT NULL
                AND __center_lat IS NOT NULL
              ORDER BY __center_lon, __center_lat
              LIMIT $batchSize
              OFFSET $offset
          )
        """).collect()(0).getAs[Seq[Seq[Double]]]("coordinates_array")

        if (coordinatesArray.nonEmpty) {
          // The first batch never waits. Later ones sleep for the delay minus the time since the
          // previous start; for example, delay 30100 after a 12000 ms batch sleeps 18100 ms.
          if (startTime > 0) {
            val executionTime = System.currentTimeMillis() - startTime
            val remainingDelay = delay - executionTime
            if (remainingDelay > 0) {
              Thread.sleep(remainingDelay)
            }
          }
          startTime = System.currentTimeMillis()

          runService(
            spark,
            coordinatesArray,
            providerOptions,
            temporaryBatchTable
          )

          // Matching on coordinates gives every row that shares a point the same isoline and
          // error.
          spark.sql(
          s"""
              |MERGE INTO $temporaryOutputTable AS __output
              |USING $temporaryBatchTable AS __batch
              |ON __output.__center_lon = __batch.point[0] AND __output.__center_lat = __batch.point[1]
              |WHEN MATCHED THEN
              |  UPDATE SET
              |    __output.$isoColumn = __batch.geom,
              |    __output.$errorColumn = IFF(__batch.error IS NULL, NULL, TO_JSON(NAMED_STRUCT('error', __batch.error)))
            """.stripMargin)
        }
      }

      // An existing geom column is excluded because the isoline column is renamed to geom, which
      // would otherwise clash.
      val removeGeomColumn = if (LdsUtils.columnExists(spark, temporaryOutputTable, "geom")) {", geom"} else {""}
      spark.sql(
        s"CREATE TABLE $outputTable AS SELECT * EXCEPT (__center_lon, __center_lat, $isoColumn $removeGeomColumn), $isoColumn AS geom FROM $temporaryOutputTable")

      spark.sql(s"DROP TABLE IF EXISTS $temporaryBatchTable")
      spark.sql(s"DROP TABLE IF EXISTS $temporaryOutputTable")

      val nullGeomRowsQuery = s"SELECT COUNT(*) FROM $outputTable WHERE geom IS NULL"
      val nullGeomRows = spark.sql(nullGeomRowsQuery).head().getLong(0)
      // Rows whose merge left geom null, including rows with null coordinates, are not counted as
      // added.
      val isolinesAdded = totalRows - nullGeomRows

      val outputMessage = s"$isolinesAdded isolines added in table $outputTable"

      println(outputMessage)
    } catch {
      // Both temporary tables are dropped before rethrowing, so a failed run leaves no temporary
      // tables behind.
      case e: Exception => {
        spark.sql(s"DROP TABLE IF EXISTS $temporaryBatchTable")
        spark.sql(s"DROP TABLE IF EXISTS $temporaryOutputTable")
        throw e
      }
    }
  }
}
