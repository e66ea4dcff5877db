/*
 * Builds a table of route distances and durations between every distinct origin point and every
 * distinct destination point by calling a remote routing matrix API in batches. initializeParams
 * copies nine positional strings into the mutable fields, and execute then validates them, checks
 * quota, stages the distinct points into temporary tables with batch numbers, and expands each
 * origin batch by destination batch pair into a pairs table keyed by global batch id and an
 * in-batch index. Each global batch is sent either as one synchronous request or as submit, poll
 * and download jobs. The per-pair results land in a batch table, and updateOutputTable merges them
 * back into the pairs table by index. The output table is built from the pairs table even when
 * batching throws, and the temporary tables are dropped at the end.
 */
package com.rallevia.analytics.toolbox.lds.createroutingmatrix

import org.apache.spark.sql.{SparkSession, Row}
import org.apache.spark.sql.types.{StructType, IntegerType, StringType}
import com.rallevia.analytics.toolbox.stored.procedures.StoredProcedure
import com.rallevia.analytics.toolbox.lds.LdsUtils
import com.rallevia.analytics.toolbox.lds.HandlerError

/**
 * Per-call state lives in mutable fields, so initializeParams must run before execute on the same
 * instance; every request and SQL statement reads those fields.
 */
class CreateRoutingMatrix extends StoredProcedure {
    override def name: String = "CREATE_ROUTING_MATRIX"

    /**
     * apiBaseUrl and apiAccessToken are packed into a config map under "api_url" and "token" for
     * each LdsUtils.execute call.
     */
    var apiBaseUrl: String = ""
    var apiAccessToken: String = ""
    /**
     * After initializeParams, the table fields hold backtick-quoted three-part names, and the
     * geometry column fields hold the raw names.
     */
    var originsTable: String = ""
    var originsGeomColumn: String = ""
    var destinationsTable: String = ""
    var destinationsGeomColumn: String = ""
    var outputTable: String = ""
    /**
     * Sent as "mode" in the body of every submit and sync request.
     */
    var mode: String = ""
    /**
     * Parsed JSON options; execute splits them with LdsUtils.extractCartoOptions into carto
     * options (the batch sizes) and provider options, which are forwarded as "options".
     */
    var options: ujson.Value = ujson.Obj()

    /**
     * Name of the error column in the pairs and output tables; updateOutputTable leaves it null
     * when a distance came back and fills it with a JSON error object otherwise.
     */
    val errorColumn: String = "carto_routing_matrix_metadata"
    /**
     * Default batch sizes per provider, where unknown providers use "default": traveltime sends 1
     * origin by 2000 destinations per request, and everything else sends 100 by 100.
     */
    val originsBatchSizes: Map[String, Int] = Map(
        "traveltime" -> 1,
        "default" -> 100
    )
    val destinationsBatchSizes: Map[String, Int] = Map(
        "traveltime" -> 2000,
        "default" -> 100
    )

    /**
     * A user value wins only if it is a ujson.Num of at least 1, and it is truncated, so 2.7
     * becomes 2. Any other value, such as 0.5 or a string, throws. Without the option,
     * "traveltime" gives 1 and any other provider gives 100.
     */
    def calculateOriginsBatchSize(provider: String, cartoOptions: Map[String, Any]): Int = {
        val userDefinedBatchSize = cartoOptions.get("origins_batch_size") match {
            case Some(size: ujson.Num) if size.num >= 1 =>
                size.num.toInt
            case Some(_) =>
                throw new IllegalArgumentException("Option 'carto_origins_batch_size' must be a positive number.")
            // 0 stands for "not set"; the guard above ensures a user value is never 0, so the
            // check below can tell the two apart.
            case None => 0
        }
        if (userDefinedBatchSize > 0) userDefinedBatchSize
        else originsBatchSizes.getOrElse(provider, originsBatchSizes("default"))
    }

    /**
     * Same rules as the origins size, read from "destinations_batch_size"; without the option,
     * "traveltime" gives 2000 and other providers give 100.
     */
    def calculateDestinationsBatchSize(provider: String, cartoOptions: Map[String, Any]): Int = {
        val userDefinedBatchSize = cartoOptions.get("destinations_batch_size") match {
            case Some(size: ujson.Num) if size.num >= 1 =>
                size.num.toInt
            case Some(_) =>
                throw new IllegalArgumentException("Option 'carto_destinations_batch_size' must be a positive number.")
            case None => 0
        }
        if (userDefinedBatchSize > 0) userDefinedBatchSize
        else destinationsBatchSizes.getOrElse(provider, destinationsBatchSizes("default"))
    }

    /**
     * Reads params positionally in this order: URL, token, origins table, origins geometry column,
     * destinations table, destinations geometry column, output table, mode and options JSON. An
     * array shorter than nine throws ArrayIndexOutOfBoundsException at the first missing index. An
     * empty token yields 401, and other empty required values yield 400.
     */
    override def initializeParams(params: Array[String]): Unit = {
        apiBaseUrl = params(0) match {
            case s if !s.isEmpty => s
            case _ => throw HandlerError(400, "api_base_url parameter is missing")
        }
        apiAccessToken = params(1) match {
            case s if !s.isEmpty => s
            case _ => throw HandlerError(401, "api_access_token parameter is missing")
        }
        // Backticks are stripped, the name is split on dots and exactly three parts are required,
        // and then each part is re-quoted. So cat.sch.tbl and `cat`.`sch`.`tbl` both become
        // `cat`.`sch`.`tbl`, while sch.tbl throws 400.
        originsTable = {
            if (params(2).isEmpty) throw HandlerError(400, "origins_table parameter is missing")
            val originParts = params(2).replace("`", "").split("\\.")
            if (originParts.length != 3) {
                throw HandlerError(400, "origins_table must be in format: catalog.schema.table")
            }
            originParts.map(part => s"`${part}`").mkString(".")
        }
        originsGeomColumn = params(3) match {
            case s if !s.isEmpty => s
            case _ => throw HandlerError(400, "origins_geom_column parameter is missing")
        }
        destinationsTable = {
            if (params(4).isEmpty) throw HandlerError(400, "destinations_table parameter is missing")
            val destinationParts = params(4).replace("`", "").split("\\.")
            if (destinationParts.length != 3) {
                throw HandlerError(400, "destinations_table must be in format: catalog.schema.table")
            }
            destinationParts.map(part => s"`${part}`").mkString(".")
        }
        destinationsGeomColumn = params(5) match {
            case s if !s.isEmpty => s
            case _ => throw HandlerError(400, "destinations_geom_column parameter is missing")
        }
        outputTable = {
            if (params(6).isEmpty) throw HandlerError(400, "output_table parameter is missing")
            val outputParts = params(6).replace("`", "").split("\\.")
            if (outputParts.length != 3) {
                throw HandlerError(400, "output_table must be in format: catalog.schema.table")
            }
            outputParts.map(part => s"`${part}`").mkString(".")
        }
        mode = params(7) match {
            case s if !s.isEmpty => s
            case _ => throw HandlerError(400, "mode parameter is missing")
        }
        // An empty string means no options; anything else goes through ujson.read, which throws on
        // malformed JSON.
        options = params(8) match {
            case s if !s.isEmpty => ujson.read(s)
            case _ => ujson.Obj()
        }
    }

    /**
     * Sums a cost for every origin batch by destination batch pair, where the last batch on each
     * side may be short. Zero or negative counts or sizes, or a null or empty provider, give 0.
     * With 250 origins, 120 destinations and sizes 100 and 100, most providers cost 250*120 =
     * 30000. For "tomtom" the cost is 500 four times, plus 500 for the 50x100 batch and 250 for
     * the 50x20 batch, which totals 2750.
     */
    def ldsRoutingMatrixRequiredQuota(
        validOriginsRows: Int,
        validDestinationsRows: Int,
        originsBatchSize: Int,
        destinationsBatchSize: Int,
        provider: String
    ): Int = {
        var numOriginsBatches = 0
        var numDestinationsBatches = 0
        var requiredQuota = 0
        if (validOriginsRows <= 0 || 
            validDestinationsRows <= 0 || 
            originsBatchSize <= 0 || 
            destinationsBatchSize <= 0 || 
            provider == null || 
            provider.isEmpty) {
            return 0
        }
        // Ceiling division gives the batch count on each side; 250 rows in batches of 100 make 3
        // batches.
        numOriginsBatches = math.ceil(validOriginsRows.toDouble / originsBatchSize).toInt
        numDestinationsBatches = math.ceil(validDestinationsRows.toDouble / destinationsBatchSize).toInt
        for (originsBatchId <- 0 until numOriginsBatches) {
            for (destinationsBatchId <- 0 until numDestinationsBatches) {
                // The last batch holds only the remainder, for example 250 - 2*100 = 50 origins in
                // batch 2.
                val originsBatchCount = math.min(
                    originsBatchSize,
                    validOriginsRows - (originsBatchId * originsBatchSize)
                )
                val destinationsBatchCount = math.min(
                    destinationsBatchSize, 
                    validDestinationsRows - (destinationsBatchId * destinationsBatchSize)
                )
                // tomtom batches larger than 5x5 cost five times their larger side
                val batchQuota = provider match {
                    case "tomtom" if originsBatchCount > 5 && destinationsBatchCount > 5 => 
                        math.max(originsBatchCount, destinationsBatchCount) * 5
                    // Batches where either side has 5 or fewer points cost one unit per pair, even
                    // for "tomtom"; a 5x100 batch costs 500.
                    case _ => originsBatchCount * destinationsBatchCount
                }
                requiredQuota += batchQuota
            }
        }
        requiredQuota
    }

    /**
     * Converts the response to a map and reads the durations, distances and errors matrices, then
     * flattens them in row-major order: origin row i first, then destination j within it. A
     * missing key gives Nil. Durations and distances are truncated to Int (1234.9 becomes 1234),
     * and nulls stay null. The position of each record in the returned list later becomes the
     * index that is matched against __carto_index.
     */
    def processRoutingMatrixResponse(response: Any): List[Map[String, Any]] = {
        val responseMap = LdsUtils.responseToMap(response)
        val durations = responseMap.get("durations") match {
            case Some(value: List[_]) => 
                // The shape is decided from the first element: a nested list is a full matrix,
                // while a flat list is treated as a single origin row.
                if (value.head.isInstanceOf[List[_]]) {
                    value.asInstanceOf[List[List[Any]]].map(row =>
                        row.map {
                            case null => null
                            case other => other.asInstanceOf[Double]
                        }
                    )
                } else {
                    List(value.map {
                        case null => null
                        case other => other.asInstanceOf[Double]
                    })
                }
            case _ => Nil
        }
        val distances = responseMap.get("distances") match {
            case Some(value: List[_]) => 
                if (value.head.isInstanceOf[List[_]]) {
                    value.asInstanceOf[List[List[Any]]].map(row =>
                        row.map {
                            case null => null
                            case other => other.asInstanceOf[Double]
                        }
                    )
                } else {
                    List(value.map {
                        case null => null
                        case other => other.asInstanceOf[Double]
                    })
                }
            case _ => Nil
        }
        // Error cells become strings: map entries become JSON text through LdsUtils.toUjsonValue,
        // and other values use toString.
        val errors = responseMap.get("errors") match {
            case Some(value: List[_]) => 
                if (value.head.isInstanceOf[List[_]]) {
                    value.asInstanceOf[List[List[Any]]].map(row => 
                        row.map {
                            case null => null
                            case m: Map[_, _] => LdsUtils.toUjsonValue(m.asInstanceOf[Map[String, Any]]).toString
                            case other => other.toString
                        }
                    )
                } else {
                    List(value.map {
                        case null => null
                        case m: Map[_, _] => LdsUtils.toUjsonValue(m.asInstanceOf[Map[String, Any]]).toString
                        case other => other.toString
                    })
                }
            case _ => Nil
        }

        // Iteration is driven by durations, so the number of records equals the number of duration
        // cells. Durations [[10.0, null], [20.5, 30.0]] give four records with durations 10, null,
        // 20 and 30 for cells (0,0), (0,1), (1,0) and (1,1). Distances are read at the same i and
        // j.
        val results = for {
            (durationRow, i) <- durations.zipWithIndex
            (duration, j) <- durationRow.zipWithIndex
        } yield Map(
            "duration" -> (if (duration == null) null else duration.asInstanceOf[Double].toInt),
            "distance" -> (if (distances(i)(j) == null) null else distances(i)(j).asInstanceOf[Double].toInt),
            "error" -> errors.lift(i).flatMap(_.lift(j)).getOrElse(null)
        )

        results.toList
    }

    /**
     * Returns the job id with its status when the response carries a string status. Otherwise it
     * returns an empty map, which the async loop treats as a signal to drop the job.
     */
    def processRoutingMatrixAsyncStatusResponse(response: Any, jobId: String): Map[String, String] = {
        val responseMap = LdsUtils.responseToMap(response)
        responseMap.get("status") match {
            case Some(status: String) => 
                Map(
                    "jobId" -> jobId,
                    "status" -> status
                )
            case _ => 
                Map()
        }
    }

    /**
     * Polls the job endpoint with a GET and an empty body.
     */
    def runRoutingMatrixAsyncStatusService(jobId: String): Map[String, String] = {
        val config = Map(
            "api_url" -> apiBaseUrl,
            "token" -> apiAccessToken
        )
        val method = "GET"
        val endpoint = s"/v3/lds/routing/matrix/job/$jobId"
        val data = Map[String, Any]()
        val response = LdsUtils.execute(method, endpoint, data, config)
        processRoutingMatrixAsyncStatusResponse(response, jobId)
    }

    /**
     * Returns an empty map when the response has no string jobId; the caller reads "jobId" with
     * apply, so in that case that read throws NoSuchElementException.
     */
    def processRoutingMatrixAsyncSubmitResponse(response: Any): Map[String, String] = {
        val responseMap = LdsUtils.responseToMap(response)
        responseMap.get("jobId") match {
            case Some(jobId: String) => 
                Map("jobId" -> jobId)
            case _ => 
                Map()
        }
    }

    /**
     * The body carries origins and destinations as [lon, lat] pairs plus mode, and adds "options"
     * only when the provider options are non-empty.
     */
    def runRoutingMatrixAsyncSubmitService(
        spark: SparkSession,
        origins: Seq[Seq[Double]],
        destinations: Seq[Seq[Double]],
        options: Map[String, Any]
    ): Map[String, String] = {
        val config = Map(
            "api_url" -> apiBaseUrl,
            "token" -> apiAccessToken
        )
        val submitMethod = "POST"
        val submitEndpoint = "/v3/lds/routing/matrix/job"
        val data = Map(
            "origins" -> origins,
            "destinations" -> destinations,
            "mode" -> mode
        ) ++ (if (options.nonEmpty) Map("options" -> options) else Map())
        val response = LdsUtils.execute(submitMethod, submitEndpoint, data, config)
        processRoutingMatrixAsyncSubmitResponse(response)
    }

    /**
     * Fetches the finished job's matrix, flattens it, and overwrites tmpTableName with one row per
     * cell holding (index, duration, distance, error). The index lines up with __carto_index only
     * if the API returns rows in the order of the submitted origins and columns in the order of
     * the submitted destinations. Both sides are sorted by longitude and then latitude, matching
     * the __origin_index and __destination_index numbering.
     */
    def runRoutingMatrixAsyncDownloadService(
        spark: SparkSession,
        jobId: String,
        tmpTableName: String
    ): Unit = {
        val config = Map(
            "api_url" -> apiBaseUrl,
            "token" -> apiAccessToken
        )
        val downloadMethod = "GET"
        val downloadEndpoint = s"/v3/lds/routing/matrix/job/$jobId/download"
        val data = Map[String, Any]()
        val response = LdsUtils.execute(downloadMethod, downloadEndpoint, data, config)
        val processedResponse = processRoutingMatrixResponse(response)

        import scala.collection.JavaConverters._
        // zipWithIndex makes the index 0-based, which matches the 0-based __carto_index built in
        // execute.
        val rows = processedResponse.zipWithIndex.map { case (record, index) =>
            Row(index, record("duration"), record("distance"), record("error"))
        }
        val schema = new StructType()
            .add("index", IntegerType, false)
            .add("duration", IntegerType, true)
            .add("distance", IntegerType, true)
            .add("error", StringType, true)
        val df = spark.createDataFrame(rows.asJava, schema)
        // Overwrite mode means each batch replaces the previous batch's results, so the table only
        // ever holds the batch about to be merged.
        df.write.mode("overwrite").saveAsTable(tmpTableName)
    }

    /**
     * Pipelines the jobs: each iteration waits for the previous job, submits the current batch,
     * and then downloads and merges the previous one. The loop runs globalBatchCount + 1 times so
     * the last job gets collected. With 3 batches, offset 0 submits A; offset 1 waits for A,
     * submits B and merges A as batch 0; offset 2 handles B and C the same way; offset 3 only
     * waits for C and merges it as batch 2. With 0 batches, nothing is sent.
     */
    def asyncCreateRoutingMatrix(
        spark: SparkSession,
        id: String,
        globalBatchCount: Int,
        providerOptions: Map[String, Any],
        temporaryBatchPairsTable: String,
        temporaryBatchTable: String
    ): Unit = {
        // previousOffset remembers which global batch previousJobId belongs to, so its results are
        // merged into the right rows.
        var previousJobId: Option[String] = None
        var currentJobId: Option[String] = None
        var previousOffset: Int = 0

        // Each iteration submits the current batch and then collects the previous job's results
        for (offset <- 0 to globalBatchCount) {
            // The previous job has to finish before it is downloaded. Polls pause between them, a
            // failed, error or cancelled status throws, and the loop ends on "success" or on a
            // status response without a status. In the last case the job is dropped, its batch is
            // never merged, and its rows keep null route columns.
            if (previousJobId.isDefined) {
                // "start" is a placeholder that differs from "success", so the poll loop runs at
                // least once.
                var status = "start"
                while (status != "success" && previousJobId.isDefined) {
                    val response = runRoutingMatrixAsyncStatusService(previousJobId.get)
                    if (!response.contains("status")) {
                        previousJobId = None
                    } else {
                        status = response("status")
                        // The failing statuses and the pause between polls come from
                        // LdsUtils.FailedJobStatuses and LdsUtils.JobStatusPollDelay.
                        if (LdsUtils.FailedJobStatuses.contains(status)) throw HandlerError(500, s"Routing matrix job ${previousJobId.get} ended with status $status")
                        if (status != "success") Thread.sleep(LdsUtils.JobStatusPollDelay)
                    }
                }
            }

            if (offset < globalBatchCount) {
                // The pairs of one batch are collected to the driver. Because a batch is the full
                // cross product of one origin batch and one destination batch, the distinct
                // origins and destinations taken from it are exactly those two batches.
                val routingPayloadsRows = spark.sql(s"""
                    SELECT __origin_lon, __origin_lat, __destination_lon, __destination_lat
                    FROM $temporaryBatchPairsTable
                    WHERE __global_batch_id = $offset
                    ORDER BY __origin_lon, __origin_lat, __destination_lon, __destination_lat
                """).collect()

                val origins = routingPayloadsRows.map { row =>
                    Seq(row.getAs[Double]("__origin_lon"), row.getAs[Double]("__origin_lat"))
                }.distinct.sortBy(point => (point(0), point(1)))
                
                val destinations = routingPayloadsRows.map { row =>
                    Seq(row.getAs[Double]("__destination_lon"), row.getAs[Double]("__destination_lat"))
                }.distinct.sortBy(point => (point(0), point(1)))

                // apply on the submit result throws when no jobId came back, which stops the loop
                // before any later batch is sent.
                currentJobId = Some(runRoutingMatrixAsyncSubmitService(
                    spark,
                    origins,
                    destinations,
                    providerOptions
                )("jobId"))
            }

            // The previous job is downloaded only after the next one is submitted, so the remote
            // work on the new batch overlaps this download and merge.
            if (previousJobId.isDefined) {
                runRoutingMatrixAsyncDownloadService(spark, previousJobId.get, temporaryBatchTable)
                updateOutputTable(spark, previousOffset, temporaryBatchPairsTable, temporaryBatchTable)
            }

            // Shifting the ids here makes the job just submitted the one to wait for next; at the
            // last offset nothing new is submitted, so the loop simply ends.
            previousJobId = currentJobId
            previousOffset = offset
        }
    }

    /**
     * Same request body as the async submit, but posted to the synchronous endpoint; the matrix in
     * the response is flattened and written exactly as in the async download.
     */
    def runRoutingMatrixSyncService(
        spark: SparkSession,
        origins: Seq[Seq[Double]],
        destinations: Seq[Seq[Double]],
        options: Map[String, Any],
        tmpTableName: String
    ): Unit = {
        val config = Map(
            "api_url" -> apiBaseUrl,
            "token" -> apiAccessToken
        )
        val method = "POST"
        val endpoint = "/v3/lds/routing/matrix"
        val data = Map(
            "origins" -> origins,
            "destinations" -> destinations,
            "mode" -> mode
        ) ++ (if (options.nonEmpty) Map("options" -> options) else Map())
        val response = LdsUtils.execute(method, endpoint, data, config)
        val processedResponse = processRoutingMatrixResponse(response)

        import scala.collection.JavaConverters._
        val rows = processedResponse.zipWithIndex.map { case (record, index) =>
            Row(index, record("duration"), record("distance"), record("error"))
        }
        val schema = new StructType()
            .add("index", IntegerType, false)
            .add("duration", IntegerType, true)
            .add("distance", IntegerType, true)
            .add("error", StringType, true)
        val df = spark.createDataFrame(rows.asJava, schema)
        df.write.mode("overwrite").saveAsTable(tmpTableName)
    }

    /**
     * Handles one global batch at a time: it fetches that batch's distinct origins and
     * destinations, makes one request and merges the results before moving on. With 0 batches, it
     * does nothing.
     */
    def syncCreateRoutingMatrix(
        spark: SparkSession,
        id: String,
        globalBatchCount: Int,
        providerOptions: Map[String, Any],
        temporaryBatchPairsTable: String,
        temporaryBatchTable: String
    ): Unit = {
        for (batchId <- 0 until globalBatchCount) {
            // SELECT DISTINCT gives no order, so the driver-side sortBy by longitude and then
            // latitude is what fixes the order the response index depends on.
            val originsData = spark.sql(s"""
                SELECT DISTINCT __origin_lon, __origin_lat
                FROM $temporaryBatchPairsTable
                WHERE __global_batch_id = $batchId
            """).collect()

            val destinationsData = spark.sql(s"""
                SELECT DISTINCT __destination_lon, __destination_lat
                FROM $temporaryBatchPairsTable
                WHERE __global_batch_id = $batchId
            """).collect()

            // Sorting as (lon, lat) tuples matches the ORDER BY ST_X, ST_Y used for __origin_index
            // and __destination_index.
            val origins = originsData.map { row =>
                Seq(row.getAs[Double]("__origin_lon"), row.getAs[Double]("__origin_lat"))
            }.sortBy(point => (point(0), point(1)))

            val destinations = destinationsData.map { row =>
                Seq(row.getAs[Double]("__destination_lon"), row.getAs[Double]("__destination_lat"))
            }.sortBy(point => (point(0), point(1)))

            runRoutingMatrixSyncService(
                spark,
                origins,
                destinations,
                providerOptions,
                temporaryBatchTable
            )
            updateOutputTable(spark, batchId, temporaryBatchPairsTable, temporaryBatchTable)
        }
    }

    /**
     * Wraps the name in backticks and doubles any backtick inside it, so geo`m becomes `geo``m`.
     */
    private def quoteIdentifier(name: String): String =
        "`" + name.replace("`", "``") + "`"

    /**
     * Merges one batch's results into the pairs rows of that batch. When the batch table has rows,
     * each one updates the pair with the same __carto_index. When it is empty, the LEFT JOIN on
     * the empty check yields a single all-null row with is_empty true, which matches every pair of
     * the batch, so each gets null route values and the "No route found" error. Pairs whose index
     * has no result row keep their null columns.
     */
    private def updateOutputTable(
        spark: SparkSession,
        batchId: Int,
        temporaryBatchPairsTable: String,
        temporaryBatchTable: String
    ): Unit = {
        // The error column is null whenever a distance exists. Otherwise the error text is wrapped
        // as {"error": ...}, or the fixed no-route object is used when the error is null too.
        spark.sql(s"""
            MERGE INTO $temporaryBatchPairsTable t
            USING (
                WITH empty_check AS (
                    SELECT COUNT(*) = 0 as is_empty
                    FROM $temporaryBatchTable
                )
                SELECT 
                  COALESCE(s.index, 0) as index,
                  s.distance,
                  s.duration,
                  s.error,
                  e.is_empty
                FROM empty_check e
                LEFT JOIN $temporaryBatchTable s
                ON NOT e.is_empty
            ) s
            ON t.__global_batch_id = $batchId 
               AND (t.__carto_index = s.index OR s.is_empty)
            WHEN MATCHED THEN 
              UPDATE SET 
                t.route_distance = s.distance,
                t.route_duration = s.duration,
                t.$errorColumn = CASE 
                  WHEN s.distance IS NULL THEN 
                    CASE 
                      WHEN s.error IS NULL THEN '{"error":"No route found"}'
                      ELSE TO_JSON(NAMED_STRUCT('error', s.error))
                    END
                  ELSE NULL 
                END
        """)
    }

    /**
     * Validation runs first so that no table is created for bad input. The output table must not
     * exist yet, and both geometry columns must exist before any temporary table is made.
     */
    override def execute(spark: SparkSession): Unit = {
        if (!LdsUtils.isValidUrl(apiBaseUrl)) {
            throw HandlerError(400, "Invalid API URL")
        }
        if (!LdsUtils.isValidToken(apiAccessToken)) {
            throw HandlerError(401, "Invalid token")
        }
        if (LdsUtils.tableExists(spark, outputTable)) {
            throw new Exception("The output table to store the table already exists. Please, use a different output table name and try again.")
        }
        if (!LdsUtils.columnExists(spark, originsTable, originsGeomColumn)) {
            throw new Exception(s"Column $originsGeomColumn does not exist in the input table $originsTable")
        }
        if (!LdsUtils.columnExists(spark, destinationsTable, destinationsGeomColumn)) {
            throw new Exception(s"Column $destinationsGeomColumn does not exist in the input table $destinationsTable")
        }

        // The carto options feed only the batch sizes, while the provider options travel with
        // every routing request.
        val (cartoOptions, providerOptions) = LdsUtils.extractCartoOptions(options)
        // Checking quota with 0 required acts as a probe: its result is used as the provider name
        // that picks batch sizes, cost rules and sync or async mode.
        val provider = LdsUtils.ldsCheckQuota(spark, "routing", 0, apiBaseUrl, apiAccessToken)
        val originsBatchSize = calculateOriginsBatchSize(provider, cartoOptions)
        val destinationsBatchSize = calculateDestinationsBatchSize(provider, cartoOptions)

        // A random UUID in the temporary table names keeps concurrent runs against the same output
        // table apart.
        val id = java.util.UUID.randomUUID.toString
        val temporaryOriginsTable = LdsUtils.getTemporaryTableName(outputTable, id, "__carto_tmp_origins")
        val temporaryDestinationsTable = LdsUtils.getTemporaryTableName(outputTable, id, "__carto_tmp_destinations")
        val temporaryBatchPairsTable = LdsUtils.getTemporaryTableName(outputTable, id, "__carto_tmp_batch_pairs")
        val temporaryBatchTable = LdsUtils.getTemporaryTableName(outputTable, id, "__carto_tmp_batch")
        val originsGeom = quoteIdentifier(originsGeomColumn)
        val destinationsGeom = quoteIdentifier(destinationsGeomColumn)

        // The outer try guarantees the temporary tables are dropped whatever fails after this
        // point.
        try {
            // Keeps distinct non-null origin points, numbers them from 0 in longitude and then
            // latitude order, and assigns batch floor(index / size). With size 100, indexes 0 to
            // 99 fall in batch 0 and index 250 falls in batch 2. Duplicate points in the input
            // count once.
            spark.sql(s"""
                CREATE OR REPLACE TABLE $temporaryOriginsTable AS
                SELECT
                    ST_X($originsGeom) as __origin_lon,
                    ST_Y($originsGeom) as __origin_lat,
                    ROW_NUMBER() OVER (ORDER BY ST_X($originsGeom), ST_Y($originsGeom)) - 1 as __origin_index,
                    CAST(FLOOR((ROW_NUMBER() OVER (ORDER BY ST_X($originsGeom), ST_Y($originsGeom)) - 1) / $originsBatchSize) AS INT) as __origins_batch
                FROM (
                    SELECT DISTINCT $originsGeom
                    FROM $originsTable
                    WHERE $originsGeom IS NOT NULL
                )
            """)

            // Same staging for destinations, using the destinations batch size.
            spark.sql(s"""
                CREATE OR REPLACE TABLE $temporaryDestinationsTable AS
                SELECT
                    ST_X($destinationsGeom) as __destination_lon,
                    ST_Y($destinationsGeom) as __destination_lat,
                    ROW_NUMBER() OVER (ORDER BY ST_X($destinationsGeom), ST_Y($destinationsGeom)) - 1 as __destination_index,
                    CAST(FLOOR((ROW_NUMBER() OVER (ORDER BY ST_X($destinationsGeom), ST_Y($destinationsGeom)) - 1) / $destinationsBatchSize) AS INT) as __destinations_batch
                FROM (
                    SELECT DISTINCT $destinationsGeom
                    FROM $destinationsTable
                    WHERE $destinationsGeom IS NOT NULL
                )
            """)

            // The counts are of distinct points, so the quota reflects unique origins and
            // destinations rather than input rows.
            val validOriginsRows = spark.sql(s"SELECT COUNT(*) FROM $temporaryOriginsTable").head().getLong(0)
            val validDestinationsRows = spark.sql(s"SELECT COUNT(*) FROM $temporaryDestinationsTable").head().getLong(0)
            val requiredQuota = ldsRoutingMatrixRequiredQuota(
                validOriginsRows.toInt,
                validDestinationsRows.toInt,
                originsBatchSize,
                destinationsBatchSize,
                provider
            )
            // The second quota check passes the real requirement before any routing request is
            // made.
            LdsUtils.ldsCheckQuota(spark, "routing", requiredQuota, apiBaseUrl, apiAccessToken)

            // Numbers each origin batch by destination batch pair from 0, in origin batch and then
            // destination batch order. With 3 origin batches and 2 destination batches, (0,0) is
            // 0, (0,1) is 1, (1,0) is 2 and so on up to 5. It then expands each pair into every
            // origin times destination. __carto_index is row-major within the batch, so for 3
            // origins by 2 destinations it equals originPosition*2 + destinationPosition. The
            // route columns start as null.
            spark.sql(s"""
                CREATE OR REPLACE TABLE $temporaryBatchPairsTable AS
                WITH batch_pairs AS (
                    SELECT o.__origins_batch, d.__destinations_batch,
                        ROW_NUMBER() OVER(ORDER BY o.__origins_batch, d.__destinations_batch) - 1 AS __global_batch_id
                    FROM (
                        SELECT DISTINCT __origins_batch FROM $temporaryOriginsTable
                    ) o
                    CROSS JOIN (
                        SELECT DISTINCT __destinations_batch FROM $temporaryDestinationsTable
                    ) d
                )
                SELECT
                    o.__origin_lon,
                    o.__origin_lat,
                    d.__destination_lon,
                    d.__destination_lat,
                    bp.__global_batch_id,
                    ROW_NUMBER() OVER(PARTITION BY bp.__global_batch_id ORDER BY o.__origin_index, d.__destination_index) - 1 as __carto_index,
                    CAST(NULL as INT) as route_distance,
                    CAST(NULL as INT) as route_duration,
                    CAST(NULL as STRING) as $errorColumn
                FROM batch_pairs bp
                JOIN $temporaryOriginsTable o ON o.__origins_batch = bp.__origins_batch
                JOIN $temporaryDestinationsTable d ON d.__destinations_batch = bp.__destinations_batch
            """)

            // The same ceiling division used for the batch numbers, so the global ids run from 0
            // to globalBatchCount - 1; zero valid points on either side gives 0 batches.
            val originsBatchCount = math.ceil(validOriginsRows.toDouble / originsBatchSize).toInt
            val destinationsBatchCount = math.ceil(validDestinationsRows.toDouble / destinationsBatchSize).toInt
            val globalBatchCount = originsBatchCount * destinationsBatchCount

            // The inner finally writes the output table with whatever was merged so far even when
            // a batch throws, and the exception still propagates afterwards.
            try {
                // Only the "tomtom" provider uses the submit, poll and download job flow; every
                // other provider uses synchronous requests.
                if (provider == "tomtom") {
                    asyncCreateRoutingMatrix(
                        spark,
                        id,
                        globalBatchCount,
                        providerOptions,
                        temporaryBatchPairsTable,
                        temporaryBatchTable
                    )
                } else {
                    syncCreateRoutingMatrix(
                        spark,
                        id,
                        globalBatchCount,
                        providerOptions,
                        temporaryBatchPairsTable,
                        temporaryBatchTable
                    )
                }
            } finally {
                // Points are rebuilt as WKB from the stored longitude and latitude, giving one
                // output row per origin and destination pair.
                spark.sql(s"""
                    CREATE OR REPLACE TABLE $outputTable AS
                    SELECT
                      ST_ASWKB(ST_POINT(__origin_lon, __origin_lat)) as origin_geom,
                      ST_ASWKB(ST_POINT(__destination_lon, __destination_lat)) as destination_geom,
                      route_distance,
                      route_duration,
                      $errorColumn
                    FROM $temporaryBatchPairsTable
                """)
            }
        } finally {
            // Clean up temporary tables
            spark.sql(s"DROP TABLE IF EXISTS $temporaryOriginsTable")
            // IF EXISTS lets the cleanup run even when a failure happened before some of these
            // tables were created.
            spark.sql(s"DROP TABLE IF EXISTS $temporaryDestinationsTable")
            spark.sql(s"DROP TABLE IF EXISTS $temporaryBatchTable")
            spark.sql(s"DROP TABLE IF EXISTS $temporaryBatchPairsTable")
        }
    }
}
