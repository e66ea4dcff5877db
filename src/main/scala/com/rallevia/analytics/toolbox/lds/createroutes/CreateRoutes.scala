/*
 * Builds a table of routes from an input query whose rows have point columns named origin and
 * destination, and optionally waypoints. The rows are copied into a temporary table numbered by
 * __carto_route_id, with a binary geometry column and a JSON metadata/error column added. The
 * routing API is called in rate-limited batches and each batch's results are merged back into the
 * table. initializeParams must run first, since it fills the mutable fields that execute and every
 * request helper read. execute checks the inputs and the quota and lets the provider pick the
 * path: "tomtom" goes to asyncRouting, which overlaps job submission with download; any other
 * provider goes to syncRouting, which makes one request per route. Finally the output table is
 * created without the helper id column.
 */
package com.rallevia.analytics.toolbox.lds.createroutes

import com.rallevia.analytics.toolbox.lds._
import com.rallevia.analytics.toolbox.stored.procedures.StoredProcedure
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types._

import scala.collection.JavaConverters._

class CreateRoutes extends StoredProcedure {

  override def name: String = "CREATE_ROUTES"

  /**
   * Per-call state: written only by initializeParams and read by execute and every API helper.
   */
  var apiBaseUrl: String = ""
  var apiAccessToken: String = ""
  var input: String = ""
  var outputTable: String = ""
  var geomColumn: String = ""
  var mode: String = ""
  var options: ujson.Value = ujson.Obj()

  /**
   * Added output column; the MERGE statements fill it with the route metadata JSON on success or
   * with {"error": ...} JSON on failure.
   */
  val errorColumn: String = "carto_routing_metadata"
  /**
   * The input query must expose origin and destination; waypoints is optional and detected at run
   * time in the temporary table.
   */
  val originColumn: String = "origin"
  val destinationColumn: String = "destination"
  val waypointsColumn: String = "waypoints"

  /**
   * Wraps a name in backticks and doubles any backtick inside it (geo`m becomes `geo``m`), so
   * geomColumn can be spliced into SQL as one identifier.
   */
  private def quoteIdentifier(name: String): String = "`" + name.replace("`", "``") + "`"

  // Batch sizes for each provider
  val batchSizes: Map[String, Int] = Map("tomtom" -> 100, "traveltime" -> 500)
  /**
   * Used for providers missing from batchSizes.
   */
  val defaultBatchSize: Int = 50
  // Provider rate limit (per minute)
  val defaultProviderRates: Map[String, Int] = Map("traveltime" -> 2000)
  val defaultProviderRate: Int = 0 // 0 means no limit
  // Delta to be added to the delay time to avoid hitting the rate limit
  val delayMargin: Long = 100 // milliseconds

  /**
   * A user batch_size must be a ujson.Num of at least 1 and is truncated by toInt (2.7 becomes 2);
   * any other value throws. Without it the provider table applies, else 50: "tomtom" gives 100 and
   * an unlisted provider gives 50.
   */
  def calculateBatchSize(provider: String, cartoOptions: Map[String, Any]): Int = {
    val userDefinedBatchSize = cartoOptions.get("batch_size") match {
      case Some(size: ujson.Num) if size.num >= 1 => size.num.toInt
      case Some(_) => throw new IllegalArgumentException("Option 'carto_batch_size' must be a positive number.")
      case None => 0
    }
    if (userDefinedBatchSize > 0) userDefinedBatchSize else batchSizes.getOrElse(provider, defaultBatchSize)
  }

  /**
   * The same rules as calculateBatchSize, for provider_rate requests per minute. With no user
   * value and an unlisted provider the result is 0, which turns throttling off.
   */
  def calculateProviderRate(provider: String, cartoOptions: Map[String, Any]): Int = {
    val userDefinedProviderRate = cartoOptions.get("provider_rate") match {
      case Some(rate: ujson.Num) if rate.num >= 1 => rate.num.toInt
      case Some(_) => throw new IllegalArgumentException("Option 'provider_rate' must be a positive number.")
      case None => 0
    }
    if (userDefinedProviderRate > 0) userDefinedProviderRate else defaultProviderRates.getOrElse(provider, defaultProviderRate)
  }

  /**
   * Minimum gap in milliseconds between batch submissions. Example for "traveltime" with defaults:
   * rate 2000 and batch 500 give 4 batches per minute, so 60000/4 + 100 = 15100 ms. A batch larger
   * than the rate is rejected because one batch would overrun the per-minute budget. A rate of 0
   * gives a delay of 0.
   */
  def calculateProviderDelay(provider: String, cartoOptions: Map[String, Any]): Long = {
    val rate = calculateProviderRate(provider, cartoOptions) // 0 means no limit
    val batchSize = calculateBatchSize(provider, cartoOptions)
    if (rate > 0 && batchSize > rate) {
      throw new IllegalArgumentException(s"Batch size $batchSize cannot be greater than the rate $rate for provider $provider")
    }
    val batchesPerMinute = if (rate > 0) rate.toDouble / batchSize else 0.0
    // Calculate delay in milliseconds (minutes / batches_per_minute)
    // Add some delta to avoid hitting the rate limit
    if (batchesPerMinute > 0) (60000 / batchesPerMinute).toLong + delayMargin else 0
  }

  /**
   * Expects at least seven positional parameters; fewer throws an index error. Each required empty
   * value gives a 400 HandlerError.
   */
  override def initializeParams(params: Array[String]): Unit = {
    apiBaseUrl = params(0)
    if (apiBaseUrl.isEmpty) throw new HandlerError(400, "api_base_url parameter is missing")

    apiAccessToken = params(1)
    if (apiAccessToken.isEmpty) throw new HandlerError(400, "api_access_token parameter is missing")

    input = params(2)
    if (input.isEmpty) throw new HandlerError(400, "input parameter is missing")

    if (params(3).isEmpty) throw new HandlerError(400, "output_table parameter is missing")
    // Backticks are stripped and the name is split on dots, then each part is re-quoted, e.g.
    // a.b.c becomes `a`.`b`.`c`.
    val outputParts = params(3).replace("`", "").split("\\.")
    if (outputParts.length != 3) throw new HandlerError(400, "output_table must be in format: catalog.schema.table")
    outputTable = outputParts.map(part => s"`$part`").mkString(".")

    geomColumn = params(4)
    if (geomColumn.isEmpty) throw new HandlerError(400, "geom_column parameter is missing")

    mode = params(5)
    if (mode.isEmpty) throw new HandlerError(400, "mode parameter is missing")

    // Invalid JSON here makes ujson.read throw.
    options = if (params(6).isEmpty) ujson.Obj() else ujson.read(params(6))
  }

  /**
   * Returns jobId and status only when the response holds a string status; the empty map is what
   * asyncRouting takes as "stop polling this job".
   */
  def processRoutingStatusResponse(response: Any, jobId: String): Map[String, String] = {
    val responseMap = LdsUtils.responseToMap(response)
    responseMap.get("status") match {
      case Some(status: String @unchecked) => Map("jobId" -> jobId, "status" -> status)
      case _ => Map.empty
    }
  }

  /**
   * Polls the job endpoint with GET and an empty body.
   */
  def runRoutingAsyncBatchStatusService(jobId: String): Map[String, String] = {
    val config = Map("api_url" -> apiBaseUrl, "token" -> apiAccessToken)
    val method = "GET"
    val endpoint = s"/v3/lds/routing/job/$jobId"
    val data = Map.empty[String, Any]
    val response = LdsUtils.execute(method, endpoint, data, config)
    processRoutingStatusResponse(response, jobId)
  }

  /**
   * Returns an empty map when the response has no jobId, so the caller's get("jobId") yields None.
   */
  def processRoutingAsyncBatchSubmitResponse(response: Any): Map[String, String] = {
    val responseMap = LdsUtils.responseToMap(response)
    responseMap.get("jobId") match {
      case Some(jobId: String @unchecked) => Map("jobId" -> jobId)
      case _ => Map.empty
    }
  }

  /**
   * Sends every payload of the batch as one job. Coordinates go out as "lon,lat" strings, limit is
   * fixed at 1, a null waypoints entry is dropped by the filter, and the provider options are
   * attached to each route only when non-empty.
   */
  def runRoutingAsyncBatchSubmitService(spark: SparkSession, routingPayloads: Seq[Map[String, Any]], options: Map[String, Any]): Map[String, String] = {
    val config = Map("api_url" -> apiBaseUrl, "token" -> apiAccessToken)
    val method = "POST"
    val endpoint = "/v3/lds/routing/job"
    val data = Map(
      "routes" -> routingPayloads.map { route =>
        Map(
          "origin" -> s"${route("origin_longitude")},${route("origin_latitude")}",
          "destination" -> s"${route("destination_longitude")},${route("destination_latitude")}",
          "waypoints" -> route.get("waypoints").orNull,
          "mode" -> mode,
          "limit" -> 1
          // Add additional parameters from options
        ).filter(_._2 != null) ++ (if (options.nonEmpty) Map("options" -> options) else Map.empty)
      }
    )
    val response = LdsUtils.execute(method, endpoint, data, config)
    processRoutingAsyncBatchSubmitResponse(response)
  }

  /**
   * For each result row: error is kept as is, metadata loses points and polyline, and the value
   * GeoJSON becomes WKB. Entries whose value is null are dropped, so callers read them with get.
   */
  def processRoutingAsyncBatchDownloadResponse(response: Any): List[Map[String, Any]] = {
    val responseList = LdsUtils.responseToList(response)
    responseList.map { row =>
      val error = row.get("error")
      val metadata = row.get("metadata").map(_.asInstanceOf[Map[String, Any]])
        .map(LdsUtils.removeProperties(_, Seq("points", "polyline")))
      val value = row.get("value").map(_.asInstanceOf[Map[String, Any]]).getOrElse(Map.empty)
      val routeWkb = if (value != null) {
        Option(LdsUtils.geoJsonToWkb(ujson.write(LdsUtils.toUjsonValue(value))))
      } else {
        None
      }
      Map("error" -> error.orNull, "geom" -> routeWkb.orNull, "metadata" -> metadata.orNull).filter(_._2 != null)
    }
  }

  def runRoutingAsyncBatchDownloadService(spark: SparkSession, jobId: String, tmpTableName: String): Unit = {
    val config = Map("api_url" -> apiBaseUrl, "token" -> apiAccessToken)
    val method = "GET"
    val endpoint = s"/v3/lds/routing/job/$jobId/download"
    val data = Map.empty[String, Any]
    val response = LdsUtils.execute(method, endpoint, data, config)
    // Each result's position in the download becomes index; asyncRouting adds the batch offset to
    // it to find __carto_index, so results are matched by their order within the submitted batch.
    val processedResponseWithIndex: List[((Map[String, Any]), Int)] = processRoutingAsyncBatchDownloadResponse(response).zipWithIndex
    // Create DataFrame
    val rows = processedResponseWithIndex.map { case (record, index) =>
      val geom = record.get("geom").orNull.asInstanceOf[Array[Byte]]
      val error = record.get("error").orNull.asInstanceOf[String]
      val metadata = record.get("metadata").map(metadataMap => ujson.write(LdsUtils.toUjsonValue(metadataMap.asInstanceOf[Map[String, Any]]))).orNull
  
      Row(index, geom, error, metadata)
    }
    
    // The field order must match Row(index, geom, error, metadata) above.
    val schema = new StructType()
      .add("index", IntegerType, nullable = false)
      .add("geom", BinaryType, nullable = true)
      .add("error", StringType, nullable = true)
      .add("metadata", StringType, nullable = true)
  
    val javaRows = rows.asJava
  
    // Create DataFrame
    val df = spark.createDataFrame(javaRows, schema)
  
    // Write DataFrame to table
    df.write.mode("overwrite").saveAsTable(tmpTableName)
  }

  /**
   * Pipelined loop: each pass waits for the previous job, submits the current batch, then
   * downloads and merges the previous job's results. Example with 250 rows and batch 100: offsets
   * 0 (submit A), 100 (merge A, submit B), 200 (merge B, submit C) and 300 (no submit, merge C);
   * 400 fails offset < 350, so the loop stops.
   */
  def asyncRouting(
    spark: SparkSession, 
    id: String,
    hasWaypoints: Boolean, 
    providerOptions: Map[String, Any], 
    cartoOptions: Map[String, Any],
    provider: String,
    temporaryOutputTable: String): Unit = {

    val temporaryNotNullTable = LdsUtils.getTemporaryTableName(outputTable, id, "__carto_tmp_notnull")
    val temporaryBatchTable = LdsUtils.getTemporaryTableName(outputTable, id, "__carto_tmp_batch")
    val batchSize = calculateBatchSize(provider, cartoOptions)
    var startTime = 0L
    val delay = calculateProviderDelay(provider, cartoOptions)
    // __carto_index numbers only the rows with both points, from 0, so LIMIT/OFFSET pages and
    // batch.index + previousOffset address the same rows.
    spark.sql(s"""
        |CREATE TABLE $temporaryNotNullTable AS
        |SELECT *,
        |ROW_NUMBER() OVER (ORDER BY __carto_route_id) - 1 AS __carto_index
        |FROM $temporaryOutputTable
        |WHERE $originColumn IS NOT NULL AND $destinationColumn IS NOT NULL
        |""".stripMargin
    )
    
    try {
      var totalRows: Long = LdsUtils.getNumberOfRows(spark, temporaryOutputTable)
      

      var previousJobId: Option[String] = None
      var currentJobId: Option[String] = None
      var previousOffset: Int = 0
      var offset:Int = 0
      while (offset < totalRows + batchSize) {
        if (previousJobId.isDefined) {
          // Poll the previous job, pausing between polls, until it succeeds, fails (which throws)
          // or its status can no longer be read
          var status = "start"
          do {
            // A status in FailedJobStatuses aborts the whole run; any status other than success
            // sleeps JobStatusPollDelay before the next poll.
            val statusResponse = runRoutingAsyncBatchStatusService(previousJobId.get)
            if (statusResponse.contains("status")) {
              status = statusResponse("status")
              if (LdsUtils.FailedJobStatuses.contains(status)) throw HandlerError(500, s"Routing job ${previousJobId.get} ended with status $status")
              if (status != "success") Thread.sleep(LdsUtils.JobStatusPollDelay)
            } else {
              // Clearing previousJobId also skips the download and merge below for this job.
              previousJobId = None
              status = "success"
            }
          } while (status != "success")
        }
        if (offset < totalRows) {
          val routingDataQuery = s"""
            SELECT __carto_index,
              MAP(
                ${if (hasWaypoints) s"'waypoints', $waypointsColumn," else ""}
                'origin_longitude', ST_X($originColumn),
                'origin_latitude', ST_Y($originColumn),
                'destination_longitude', ST_X($destinationColumn),
                'destination_latitude', ST_Y($destinationColumn)
              ) AS routingData
            FROM $temporaryNotNullTable
            ORDER BY __carto_index
            LIMIT $batchSize
            OFFSET $offset
          """
      
          val routingPayloadsRows = spark.sql(routingDataQuery).collect()
          // Sorted after collect so payload order, and therefore the download index, follows
          // __carto_index.
          val routingPayloads = routingPayloadsRows.sortBy(_.getAs[Int]("__carto_index")).map(_.getAs[Map[String, Any]]("routingData"))
          // startTime is 0 before the first submit, so no wait happens then. Later waits cover the
          // rest of delay since the previous submit began: with delay 15100 and 4000 ms elapsed,
          // it sleeps 11100.
          if (startTime > 0) {
            val executionTime = System.currentTimeMillis() - startTime
            val remainingDelay = delay - executionTime
            if (remainingDelay > 0) {
              Thread.sleep(remainingDelay)
            }
          }
          startTime = System.currentTimeMillis()
          currentJobId = runRoutingAsyncBatchSubmitService(spark, routingPayloads, providerOptions).get("jobId")
        }
        if (previousJobId.isDefined) {
          runRoutingAsyncBatchDownloadService(spark, previousJobId.get, temporaryBatchTable)
          // The previous job's rows lie at previousOffset, not offset, because its results arrive
          // one pass later.
          val updateQuery = s"""
            |MERGE INTO $temporaryNotNullTable AS __output
            |USING $temporaryBatchTable AS __batch
            |ON __output.__carto_index = __batch.index + $previousOffset
            |WHEN MATCHED THEN
            |  UPDATE SET
            |    __output.${quoteIdentifier(geomColumn)} = __batch.geom,
            |    __output.${errorColumn} = IFF(__batch.error IS NULL, __batch.metadata, TO_JSON(NAMED_STRUCT('error', __batch.error)))
          """.stripMargin
      
          spark.sql(updateQuery)
        }
        previousJobId = currentJobId
        previousOffset = offset
        offset += batchSize
      }

      // Copies the results back into the full table by route id; rows lacking a point keep null
      // geometry and metadata.
      spark.sql(s"""
          |MERGE INTO $temporaryOutputTable AS __output
          |USING $temporaryNotNullTable AS __notnull_output
          |ON __output.__carto_route_id = __notnull_output.__carto_route_id
          |WHEN MATCHED THEN
          |  UPDATE SET
          |    __output.${quoteIdentifier(geomColumn)} = __notnull_output.${quoteIdentifier(geomColumn)},
          |    __output.${errorColumn} = __notnull_output.${errorColumn}
        """.stripMargin)
      // Reached only on success; the catch below drops the same tables on failure, while
      // temporaryOutputTable is left for execute to drop.
      spark.sql(s"DROP TABLE IF EXISTS $temporaryBatchTable")
      spark.sql(s"DROP TABLE IF EXISTS $temporaryNotNullTable")
    } catch {
      case e: Exception =>
        spark.sql(s"DROP TABLE IF EXISTS $temporaryBatchTable")
        spark.sql(s"DROP TABLE IF EXISTS $temporaryNotNullTable")
        // Re-throw the exception to propagate it further
        throw e
    }
  }

  /**
   * Reads route GeoJSON and metadata from value, strips points and polyline from metadata, and
   * carries the payload's __carto_route_id so the row can be merged back.
   */
  def processRoutingSyncBatchResponse(response: Any, payload: Map[String, Any]): Map[String, Any] = {
    val responseMap = LdsUtils.responseToMap(response)
    val error = responseMap.get("error")
    val value = responseMap.get("value").map(_.asInstanceOf[Map[String, Any]])
    val routeWkb = value.flatMap(_.get("route") match {
      case Some(route: Map[String, Any] @unchecked) => Option(LdsUtils.geoJsonToWkb(ujson.write(LdsUtils.toUjsonValue(route))))
      case _ => None
    })
    val metadata = value.flatMap(_.get("metadata").map(_.asInstanceOf[Map[String, Any]]))
      .map(LdsUtils.removeProperties(_, Seq("points", "polyline")))

    Map("error" -> error.orNull, "geom" -> routeWkb.orNull, "metadata" -> metadata.orNull, "__carto_route_id" -> payload("__carto_route_id")).filter(_._2 != null)
  }

  /**
   * Sends one GET per route in sequence on the driver. Options are sent as a JSON string, "{}"
   * when empty, and waypoints only when the payload has that key.
   */
  def runRoutingSyncBatchService(spark: SparkSession, routingPayloads: Seq[Map[String, Any]], options: Map[String, Any], tmpTableName: String): Unit = {
    val config = Map("api_url" -> apiBaseUrl, "token" -> apiAccessToken)
    val method = "GET"
    val endpoint = "/v3/lds/routing"

    val processedRoutingResponses = routingPayloads.map { payload =>
      val stringifiedOptions = if (options.nonEmpty) ujson.write(LdsUtils.mapToUjson(options)) else "{}"
      val data = Map(
        "origin" -> s"${payload("origin_longitude")},${payload("origin_latitude")}",
        "destination" -> s"${payload("destination_longitude")},${payload("destination_latitude")}",
        "mode" -> mode,
        "options" -> stringifiedOptions
      ) ++ (if (payload.contains("waypoints")) Map("waypoints" -> payload("waypoints")) else Map.empty)
      val response = LdsUtils.execute(method, endpoint, data, config)
      processRoutingSyncBatchResponse(response, payload)
    }

    // Create DataFrame
    val rows = processedRoutingResponses.map { record =>
      Row(
        record("__carto_route_id").asInstanceOf[Long],
        record.get("error").orNull.asInstanceOf[String],
        record.get("geom").orNull.asInstanceOf[Array[Byte]],
        record.get("metadata").map(md => ujson.write(LdsUtils.toUjsonValue(md.asInstanceOf[Map[String, Any]]))).orNull
      )
    }

    val schema = new StructType()
      .add("__carto_route_id", LongType, nullable = false)
      .add("error", StringType, nullable = true)
      .add("geom", BinaryType, nullable = true)
      .add("metadata", StringType, nullable = true)

    val df = spark.createDataFrame(rows.asJava, schema)

    // Write DataFrame to table
    df.write.mode("overwrite").saveAsTable(tmpTableName)
  }

  /**
   * Pages over rows with both points, ordered by route id, at offsets 0, batchSize, ... below
   * totalRows. totalRows counts all input rows, so trailing pages can be empty and are skipped;
   * with 120 rows and batch 50 the offsets are 0, 50 and 100.
   */
  def syncRouting(
    spark: SparkSession, 
    id: String,
    hasWaypoints: Boolean, 
    totalRows: Long,
    providerOptions: Map[String, Any], 
    cartoOptions: Map[String, Any],
    provider: String,
    temporaryOutputTable: String): Unit = {

    val temporaryBatchTable = LdsUtils.getTemporaryTableName(outputTable, id, "__carto_tmp_batch")
    val batchSize: Int = calculateBatchSize(provider, cartoOptions)
    var startTime = 0L
    val delay = calculateProviderDelay(provider, cartoOptions)

    try {
      Range(0, totalRows.toInt).by(batchSize).foreach { offset =>
        val routingPayloadsQuery = s"""
          SELECT
            __carto_route_id,
            ${if (hasWaypoints) s"$waypointsColumn AS waypoints," else ""}
            ST_X($originColumn) AS origin_longitude,
            ST_Y($originColumn) AS origin_latitude,
            ST_X($destinationColumn) AS destination_longitude,
            ST_Y($destinationColumn) AS destination_latitude
          FROM $temporaryOutputTable
          WHERE $originColumn IS NOT NULL
            AND $destinationColumn IS NOT NULL
          ORDER BY __carto_route_id
          LIMIT $batchSize
          OFFSET $offset
        """
  
        val routingPayloads: Seq[Map[String, Any]] = spark.sql(routingPayloadsQuery)
          .collect()
          .map(row => {
            Map(
              "__carto_route_id" -> (row.getAs[Any]("__carto_route_id") match {
                case i: Int => i.toLong
                case l: Long => l
                case other => throw new IllegalArgumentException(s"Unexpected type for __carto_route_id: ${other.getClass}")
              }),
              "origin_longitude" -> row.getAs[Any]("origin_longitude"),
              "origin_latitude" -> row.getAs[Any]("origin_latitude"),
              "destination_longitude" -> row.getAs[Any]("destination_longitude"),
              "destination_latitude" -> row.getAs[Any]("destination_latitude"),
               "waypoints" -> (if (hasWaypoints) row.getAs[Any]("waypoints") else null)
            ).filter(_._2 != null)
          })
  
        if (routingPayloads.nonEmpty) {
          // The same throttling as in asyncRouting, measured from the start of the previous
          // batch's requests.
          if (startTime > 0) {
            val executionTime = System.currentTimeMillis() - startTime
            val remainingDelay = delay - executionTime
            if (remainingDelay > 0) {
              Thread.sleep(remainingDelay)
            }
          }
          startTime = System.currentTimeMillis()
          runRoutingSyncBatchService(spark, routingPayloads, providerOptions, temporaryBatchTable)
          val updateQuery = s"""
              |MERGE INTO $temporaryOutputTable AS __output
              |USING $temporaryBatchTable AS __batch
              |ON __output.__carto_route_id = __batch.__carto_route_id
              |WHEN MATCHED THEN
              |  UPDATE SET
              |    __output.${quoteIdentifier(geomColumn)} = __batch.geom,
              |    __output.${errorColumn} = IFF(__batch.error IS NULL, __batch.metadata, TO_JSON(NAMED_STRUCT('error', __batch.error)))
            """.stripMargin
          spark.sql(updateQuery)
        }
      }
      spark.sql(s"DROP TABLE IF EXISTS $temporaryBatchTable")
    } catch {
      case e: Exception =>
        spark.sql(s"DROP TABLE IF EXISTS $temporaryBatchTable")
        // Re-throw the exception to propagate it further
        throw e
    }
  }

  /**
   * The checks run before any table is created, so a failed check leaves nothing to clean up.
   */
  override def execute(spark: SparkSession): Unit = {
    if (!LdsUtils.isValidUrl(apiBaseUrl)) throw new HandlerError(400, "Invalid API URL")
    if (!LdsUtils.isValidToken(apiAccessToken)) throw new HandlerError(401, "Invalid token")
    if (LdsUtils.tableExists(spark, outputTable)) throw new Exception("The output table to store the table already exists. Please, use a different output table name and try again.")
    if (!LdsUtils.isQuery(input)) throw new Exception("The input parameter must be a query.")

    // Parenthesised so the query can stand as a subquery in FROM.
    val actualInput = s"($input)"
    if (!LdsUtils.columnExists(spark, actualInput, originColumn)) throw new Exception(s"Column $originColumn does not exist in the input query")
    if (!LdsUtils.columnExists(spark, actualInput, destinationColumn)) throw new Exception(s"Column $destinationColumn does not exist in the input query")

    val id = java.util.UUID.randomUUID.toString
    val temporaryOutputTable: String = LdsUtils.getTemporaryTableName(outputTable, id, "__carto_tmp_output")
    // Ids come from ordering by the coordinate string; rows with identical coordinates get
    // distinct ids in an undefined order.
    val idOrder = s"CONCAT(ST_X($originColumn), ',', ST_Y($originColumn), ':', ST_X($destinationColumn), ',', ST_Y($destinationColumn))"
    spark.sql(s"""
        |CREATE TABLE $temporaryOutputTable AS
        |SELECT *, ROW_NUMBER() OVER (ORDER BY $idOrder) AS __carto_route_id
        |FROM $actualInput
        |""".stripMargin
    )

    try {
      // The new columns start null and are filled only by the routing merges.
      spark.sql(s"""
        |ALTER TABLE $temporaryOutputTable
        |ADD COLUMNS (${quoteIdentifier(geomColumn)} BINARY, $errorColumn STRING)
        |""".stripMargin)
      
      val (cartoOptions, providerOptions) = LdsUtils.extractCartoOptions(options)

      // COUNT ignores nulls, so nonnull counts rows with both points non-null and total counts
      // every row; nonnull is the quota requested.
      val rowsCountQuery = s"""
          SELECT
          COUNT(IF($originColumn IS NULL, NULL, $destinationColumn)) AS nonnull,
          COUNT(*) AS total
          FROM $actualInput
      """

      val result = spark.sql(rowsCountQuery).collect().headOption
      val requiredQuota: Int = result.map(x => x.getLong(0)).getOrElse(0L).toInt
      val totalRows: Int = result.map(x => x.getLong(1)).getOrElse(0L).toInt

      // The quota check returns the provider name, which decides the path below and the batch and
      // rate defaults.
      val provider = LdsUtils.ldsCheckQuota(spark, "routing", requiredQuota, apiBaseUrl, apiAccessToken)
      
      val hasWaypoints = LdsUtils.columnExists(spark, temporaryOutputTable, waypointsColumn)

      if (provider == "tomtom") {
        asyncRouting(
          spark, id, hasWaypoints,
          providerOptions, cartoOptions,
          provider, temporaryOutputTable
        )
      } else {
        syncRouting(
          spark, id, hasWaypoints, totalRows,
          providerOptions, cartoOptions,
          provider, temporaryOutputTable
        )
      }
      
      // The output keeps the input columns plus the geometry and error columns, without the helper
      // id.
      spark.sql(s"CREATE TABLE ${outputTable} AS SELECT * EXCEPT (__carto_route_id) FROM ${temporaryOutputTable}")
      spark.sql(s"DROP TABLE IF EXISTS ${temporaryOutputTable}")

      val nullGeomRowsQuery = s"SELECT COUNT(*) FROM ${outputTable} WHERE ${quoteIdentifier(geomColumn)} IS NULL"
      val nullGeomRows = spark.sql(nullGeomRowsQuery).head().getLong(0)
      // Rows without a geometry include the ones skipped for missing points; 10 rows with 3 null
      // geometries report 7 routes.
      val routesAdded = totalRows - nullGeomRows

      val outputMessage = f"$routesAdded routes added in table $outputTable"
      println(outputMessage)
    } catch {
      case e: Exception =>
        // Drops the copy of the input; the batch tables were already dropped by the routing
        // methods.
        spark.sql(s"DROP TABLE IF EXISTS $temporaryOutputTable")
        // Re-throw the exception to propagate it further
        throw e
    }
  }
}
