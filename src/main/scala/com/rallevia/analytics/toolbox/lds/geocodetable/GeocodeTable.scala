package com.rallevia.analytics.toolbox.lds.geocodetable

import collection.JavaConverters._
import java.util.UUID.randomUUID

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.{BinaryType, IntegerType, StringType, StructType}
import org.apache.spark.sql.Row

import com.rallevia.analytics.toolbox.lds.{LdsUtils, HandlerError}

import com.rallevia.analytics.toolbox.stored.procedures.StoredProcedure

class GeocodeTable extends StoredProcedure {
  // The SQL stored procedure name
  override def name: String = "GEOCODE_TABLE"

  // Parameters
  var apiBaseUrl: String = ""
  var apiAccessToken: String = ""
  var inputTable: String = ""
  var addressColumn: String = ""
  var geomColumn: String = ""
  var country: String = ""
  var options: ujson.Value = ujson.Obj()

  // Map of providers to their batch sizes
  val batchSizes: Map[String, Int] = Map(
    "tomtom" -> 10000,
    "traveltime" -> 2000
  )

  // Default batch size for providers not explicitly listed
  val defaultBatchSize: Int = 200

  // Quote a column name as a Spark SQL identifier
  private def quoteIdentifier(name: String): String = "`" + name.replace("`", "``") + "`"

  def calculateBatchSize(provider: String, cartoOptions: Map[String, Any]): Int = {
    // User defined batch size in options
    val userDefinedBatchSize = cartoOptions.get("batch_size") match {
      // Fractions are truncated, so 2.9 becomes 2. Values below 1 and non-numbers throw. 0 stands
      // for "not set".
      case Some(size: ujson.Num) if size.num >= 1 => size.num.toInt
      case Some(_) => throw new IllegalArgumentException("Option 'carto_batch_size' must be a positive number.")
      case None => 0
    }

    // Falls back to the provider table, then to 200.
    if (userDefinedBatchSize > 0) userDefinedBatchSize else batchSizes.getOrElse(provider, defaultBatchSize)
  }

  val defaultProviderRates: Map[String, Int] = Map(
    "traveltime" -> 2000
  )

  /**
   * 0 disables the delay in calculateProviderDelay.
   */
  val defaultProviderRate: Int = 0

  def calculateProviderRate(provider: String, cartoOptions: Map[String, Any]): Int = {
    // User defined rate in options
    val userDefinedProviderRate = cartoOptions.get("provider_rate") match {
      // Same rules as batch_size: truncated, must be at least 1, and 0 means "not set".
      case Some(rate: ujson.Num) if rate.num >= 1 => rate.num.toInt
      case Some(_) => throw new IllegalArgumentException("Option 'provider_rate' must be a positive number.")
      case None => 0
    }

    if (userDefinedProviderRate > 0) userDefinedProviderRate else defaultProviderRates.getOrElse(provider, defaultProviderRate)
  }

  // Delay margin added to the provider delay
  val delayMargin: Long = 100

  // Calculate delay between requests based on provider and batch size
  def calculateProviderDelay(provider: String, cartoOptions: Map[String, Any]): Long = {
    val rate = calculateProviderRate(provider, cartoOptions) // Requests per minute
    val batchSize = calculateBatchSize(provider, cartoOptions) // Requests per batch

    // A single batch larger than the per-minute rate could never fit in one minute.
    if (rate > 0 && batchSize > rate) {
      throw new IllegalArgumentException(s"Batch size ${batchSize} cannot be greater than the rate ${rate} for provider ${provider}")
    }

    // Batches allowed per minute. Rate 0 means no limit and gives 0 here.
    val batchesPerMinute = if (rate > 0) (rate.toDouble / batchSize) else 0

    // Example: traveltime, rate 2000, batch 2000 gives 1 batch per minute, so 60000 + 100 = 60100
    // ms. With batch_size 500 it is 4 per minute, so 15000 + 100 = 15100 ms.
    if (batchesPerMinute > 0) (60000.0 / batchesPerMinute).toLong + delayMargin else 0L
  }

  /**
   * Initialize the parameters for the stored procedure
   */
  override def initializeParams(params: Array[String]): Unit = {
    // Parameters are positional. An array shorter than 7 throws on indexing before validation.
    apiBaseUrl = params(0)
    if (apiBaseUrl.isEmpty) {
      throw HandlerError(400, "api_base_url parameter is missing")
    }

    apiAccessToken = params(1)
    if (apiAccessToken.isEmpty) {
      throw HandlerError(400, "api_access_token parameter is missing")
    }

    if (params(2).isEmpty) {
      throw HandlerError(400, "input_table parameter is missing")
    }

    // Split table name into parts by `.` and add backticks around each part
    val inputParts = params(2).replace("`", "").split("\\.")
    if (inputParts.length != 3) {
      throw HandlerError(400, "input_table must be in format: catalog.schema.table")
    }
    inputTable = inputParts.map(part => s"`${part}`").mkString(".")

    addressColumn = params(3)
    if (addressColumn.isEmpty) {
      throw HandlerError(400, "address_column parameter is missing")
    }

    // An empty geom_column falls back to "geom".
    geomColumn = if (params(4).isEmpty) "geom" else params(4)
    country = params(5)
    // Empty options become an empty JSON object. Anything else must parse as JSON or ujson throws.
    options = if (params(6).isEmpty) ujson.Obj() else ujson.read(params(6))
  }

  def processGeocodingAsyncBatchStatusResponse(response: Any, jobId: String): Map[String, String] = {
    // Convert response to Map
    val responseMap = LdsUtils.responseToMap(response)

    responseMap.get("status") match {
      case Some(status: String) => Map("jobId" -> jobId, "status" -> status)
      case _ => Map()
    }
  }

  def runGeocodingAsyncBatchStatusService(jobId: String): Map[String, String] = {
    // Prepare API call parameters
    val config = Map(
      "api_url" -> apiBaseUrl,
      "token" -> apiAccessToken
    )

    val method = "GET"
    val endpoint = s"/v3/lds/geocoding/job/${jobId}"
    val data = Map[String, Any]()
    // Call LdsUtils.execute
    val response = LdsUtils.execute(method, endpoint, data, config)

    // Process the response
    processGeocodingAsyncBatchStatusResponse(response, jobId)
  }

  def processGeocodingAsyncBatchSubmitResponse(response: Any): Map[String, String] = {
    // Convert response to Map
    val responseMap = LdsUtils.responseToMap(response)

    responseMap.get("jobId") match {
      case Some(jobId: String) => Map("jobId" -> jobId)
      case _ => Map()
    }
  }

  def runGeocodingAsyncBatchSubmitService(spark: SparkSession, addresses: Seq[String], options: Map[String, Any]): Map[String, String] = {
    // Prepare API call parameters
    val config = Map(
      "api_url" -> apiBaseUrl,
      "token" -> apiAccessToken
    )

    val method = "POST"
    val endpoint = "/v3/lds/geocoding/job"
    val stringifiedOptions = if (options.nonEmpty) {
      ujson.write(LdsUtils.mapToUjson(options))  // Convert Map to JSON string
    } else {
      "{}"
    }
    // limit 1 asks for one candidate per address. The download keeps only the first value anyway.
    val data = Map("addresses" -> addresses, "limit" -> 1, "options" -> stringifiedOptions) ++
      (if (country.nonEmpty) Map("country" -> country) else Map.empty)

    // Call LdsUtils.execute
    val response = LdsUtils.execute(method, endpoint, data, config)

    // Process the response
    processGeocodingAsyncBatchSubmitResponse(response)
  }

  def processGeocodingAsyncBatchDownloadResponse(response: Any): List[Map[String, Any]] = {
    // Convert response to List[Map[String, Any]]
    val responseList = LdsUtils.responseToList(response)

    responseList.map { row =>
      // Extract the "value" field, which is a Seq of Maps
      val firstValueOpt = row.get("value").flatMap {
        // List element types are erased at runtime, so only the List itself is checked here.
        case list: List[Map[String, Any]] if list.nonEmpty => Some(list.head) // Take the first map
        case _ => None // If it's not a valid list, return None
      }

      firstValueOpt.flatMap { firstValue =>
        (firstValue.get("longitude"), firstValue.get("latitude")) match {
          // Only coordinates held as Double match. Anything else turns the record into an empty
          // map.
          case (Some(longitude: Double), Some(latitude: Double)) =>
            val geom = LdsUtils.wkbPoint(longitude, latitude) // Convert lat/lon to WKB
            val metadata = firstValue - "longitude" - "latitude"  // Remove lat/lon from metadata

            Some(Map("geom" -> geom, "metadata" -> metadata))
          case _ => None // Skip invalid rows
        }
      }.getOrElse(Map()) // Return empty map if processing fails
    }
  }

  def runGeocodingAsyncBatchDownloadService(spark: SparkSession, jobId: String, tmpTableName: String): Unit = {
    // Prepare API call parameters
    val config = Map(
      "api_url" -> apiBaseUrl,
      "token" -> apiAccessToken
    )

    val method = "GET"
    val endpoint = s"/v3/lds/geocoding/job/${jobId}/download"
    val data = Map[String, Any]()

    // Call LdsUtils.execute
    val response = LdsUtils.execute(method, endpoint, data, config)

    // Process the response
    val processedResponseWithIndex = processGeocodingAsyncBatchDownloadResponse(response).zipWithIndex

    val rows: Seq[Row] = processedResponseWithIndex.map { case (record, index) =>
      // An empty record yields a null geom and null metadata, but its row and index are still
      // written.
      val geom = record.get("geom").orNull.asInstanceOf[Array[Byte]]
      val metadata: String = record.get("metadata").map { metadataMap =>
        // Convert metadata Map to JSON
        ujson.write(LdsUtils.toUjsonValue(metadataMap.asInstanceOf[Map[String, Any]]))
      }.orNull
      Row(index, geom, metadata)  // Create a Row with index included
    }

    // Define the schema, including the index column
    val schema = new StructType()
      .add("index", IntegerType, nullable = false)  // Add index field
      .add("geom", BinaryType, nullable = true)
      .add("metadata", StringType, nullable = true)

    // Convert scala Seq[Row] to java List[Row] before creating DataFrame
    val javaRows: java.util.List[Row] = rows.asJava

    // Create DataFrame with rows and schema
    val df = spark.createDataFrame(javaRows, schema)

    // Write the DataFrame to the temporary table
    df.write.mode("overwrite").saveAsTable(tmpTableName)
  }

  def asyncGeocoding(
      spark: SparkSession,
      whereInputGeomNeedsGeocoding: String,
      andInputNeedsGeocoding: String,
      providerOptions: Map[String, Any],
      cartoOptions: Map[String, Any],
      provider: String
  ): Unit = {
    // Identifier used to build the temporary table names
    val id = randomUUID().toString
    // Both temporary tables share one UUID, so concurrent runs on the same input table get
    // distinct names.
    val temporaryBatchTable = LdsUtils.getTemporaryTableName(inputTable, id, "__carto_tmp_batch")
    val temporaryOutputTable = LdsUtils.getTemporaryTableName(inputTable, id, "__carto_tmp_output")

    val batchSize = calculateBatchSize(provider, cartoOptions)
    var startTime: Long = 0L
    val delay = calculateProviderDelay(provider, cartoOptions)

    val addressIdent = quoteIdentifier(addressColumn)
    val geomIdent = quoteIdentifier(geomColumn)

    // Create a table with the addresses to geocode
    val whereReqTempTableGeocoding = if (whereInputGeomNeedsGeocoding == "")
      s"WHERE ${addressIdent} IS NOT NULL"
    else
      s"${whereInputGeomNeedsGeocoding} AND ${addressIdent} IS NOT NULL"
    val createTmpTableQuery = s"""
      CREATE OR REPLACE TABLE ${temporaryOutputTable} CLUSTER BY (__carto_index) AS
      SELECT *,
          CAST(NULL AS BINARY) AS ${geomIdent},
          CAST(NULL AS STRING) AS carto_geocode_metadata,
          ROW_NUMBER() OVER (ORDER BY ${addressIdent}) - 1 __carto_index
      FROM (
          SELECT DISTINCT ${addressIdent}
          FROM ${inputTable}
          ${whereReqTempTableGeocoding}
      )
    """
    spark.sql(createTmpTableQuery)

    try {
      // Get the number of rows in the temporary table
      val totalRows = LdsUtils.getNumberOfRows(spark, temporaryOutputTable)

      var previousJobId: Option[String] = None
      var currentJobId: Option[String] = None
      var previousOffset = 0
      var offset = 0

      // Pipelined loop: each pass submits the batch at offset and downloads the batch submitted on
      // the previous pass. It runs one pass past totalRows so the last job is still downloaded.
      // Example: 25000 rows, batch 10000 gives offsets 0, 10000, 20000 and a final 30000 that only
      // downloads.
      while (offset < totalRows + batchSize) {
        // Wait for the previous job to complete before starting the next one
        if (previousJobId.isDefined) {
          var status = "start" // Dummy status to start the loop
          // Polls, pausing between polls, until the status is exactly "success"; a failed, error
          // or cancelled status throws. If a response has no status field, the previous job is
          // cleared and its batch is neither downloaded nor merged.
          while (status != "success") {
            val statusResponse = runGeocodingAsyncBatchStatusService(previousJobId.get)
            if (!statusResponse.contains("status")) {
              previousJobId = None
              status = "success"
            } else {
              status = statusResponse("status")
              if (LdsUtils.FailedJobStatuses.contains(status)) throw HandlerError(500, s"Geocoding job ${previousJobId.get} ended with status $status")
              if (status != "success") Thread.sleep(LdsUtils.JobStatusPollDelay)
            }
          }
        }

        if (offset < totalRows) {
          // Collect the input addresses in the correct order
          val orderedAddresses = spark.sql(s"""
            SELECT ${addressIdent}, __carto_index
            FROM ${temporaryOutputTable}
            ORDER BY __carto_index
            LIMIT ${batchSize}
            OFFSET ${offset}
          """)
            .orderBy("__carto_index")
            .select(addressColumn)
            .collect()
            .map(_.getString(0))

          // Ensure the delay between requests based on the provider
          if (startTime > 0) {
            // Delay is measured from the start of the previous request. Example: delay 60100 ms
            // and 20000 ms elapsed gives a 40100 ms sleep.
            val executionTime = System.currentTimeMillis() - startTime
            val remainingDelay = delay - executionTime
            if (remainingDelay > 0) {
              Thread.sleep(remainingDelay)
            }
          }
          startTime = System.currentTimeMillis()

          // Launch geocoding for orderedAddresses
          currentJobId = runGeocodingAsyncBatchSubmitService(spark, orderedAddresses, providerOptions).get("jobId")
        }

        // Process the results from the previous job
        if (previousJobId.isDefined) {
          // Download and process the results from the geocoding batch
          runGeocodingAsyncBatchDownloadService(spark, previousJobId.get, temporaryBatchTable)

          // Merge the results into the output table
          spark.sql(s"""
              |MERGE INTO ${temporaryOutputTable} AS __output
              |USING ${temporaryBatchTable} AS __batch
              |ON __output.__carto_index = __batch.index + ${previousOffset}
              |WHEN MATCHED THEN
              |  UPDATE SET
              |    __output.${geomIdent} = __batch.geom,
              |    __output.carto_geocode_metadata = __batch.metadata
            """.stripMargin)
        }

        previousJobId = currentJobId
        // previousOffset must be set only after the merge above has used the old value, alongside
        // previousJobId.
        previousOffset = offset
        offset += batchSize
      }

      // Merge the geocoded results into the input table
      spark.sql(s"""
          |MERGE INTO ${inputTable} AS __input
          |USING ${temporaryOutputTable} AS __output
          |ON __input.${addressIdent} = __output.${addressIdent} ${andInputNeedsGeocoding}
          |WHEN MATCHED THEN
          |  UPDATE SET
          |    __input.${geomIdent} = __output.${geomIdent},
          |    __input.carto_geocode_metadata = __output.carto_geocode_metadata
        """.stripMargin
      )

      // Drop the temporary tables
      spark.sql(s"DROP TABLE IF EXISTS ${temporaryBatchTable}")
      spark.sql(s"DROP TABLE IF EXISTS ${temporaryOutputTable}")
    } catch {
      // Temporary tables are dropped on failure too, then the original exception is rethrown.
      case e: Exception =>
        // Drop the temporary tables
        spark.sql(s"DROP TABLE IF EXISTS ${temporaryBatchTable}")
        spark.sql(s"DROP TABLE IF EXISTS ${temporaryOutputTable}")
        throw e
    }
  }

  /**
   * Process geocoding batch response to extract relevant information
   */
  def processGeocodingSyncBatchResponse(response: Any, addresses: Seq[String]): List[Map[String, Any]] = {
    // Convert response to List[Map[String, Any]]
    val responseList = LdsUtils.responseToList(response)

    // Results pair with addresses by position and the shorter list bounds the zip. Addresses
    // without usable coordinates produce no row and keep a null geom.
    addresses.zip(responseList).flatMap {
      case (address, row) =>
        row.get("value") match {
          case Some(list: List[_]) if list.nonEmpty =>
            list.headOption.flatMap {
              case result: Map[String, Any] =>
                val longitude = result.get("longitude").collect { case d: Double => d }
                val latitude = result.get("latitude").collect { case d: Double => d }

                (longitude, latitude) match {
                  case (Some(lon), Some(lat)) =>
                    Some(Map(
                      "address" -> address,
                      "geom" -> LdsUtils.wkbPoint(lon, lat),
                      "metadata" -> ujson.write(LdsUtils.toUjsonValue(result - "longitude" - "latitude"))
                    ))
                  case _ => None
                }
              case _ => None
            }
          case _ => None
        }
    }.toList
  }

  /**
   * Run the geocoding service for a batch of addresses
   */
  def runGeocodingSyncBatchService(spark: SparkSession, addresses: Seq[String], options: Map[String, Any], tmpTableName: String): Unit = {
    // Prepare API call parameters
    val config = Map(
      "api_url" -> apiBaseUrl,
      "token" -> apiAccessToken
    )

    val method = "POST"
    val endpoint = "/v3/lds/geocoding/batch"
    val stringifiedOptions = if (options.nonEmpty) {
      ujson.write(LdsUtils.mapToUjson(options))  // Convert Map to JSON string
    } else {
      "{}"
    }
    val data = Map("addresses" -> addresses, "options" -> stringifiedOptions) ++
      (if (country.nonEmpty) Map("country" -> country) else Map.empty)

    // Call LdsUtils.execute
    val response = LdsUtils.execute(method, endpoint, data, config)

    // Process the response
    val processedResponse = processGeocodingSyncBatchResponse(response, addresses)

    // Convert List[Map[String, Any]] to Seq[Row] and filter out empty maps
    val rows: Seq[Row] = processedResponse.collect {
      case map if map.nonEmpty => Row(
        map("address").asInstanceOf[String],
        map("geom").asInstanceOf[Array[Byte]],
        map("metadata").asInstanceOf[String]
      )
    }

    // Define the schema for the DataFrame
    val schema = new StructType()
      .add("address", StringType, nullable = false)
      .add("geom", BinaryType, nullable = true)
      .add("metadata", StringType, nullable = true)

    // Create DataFrame with rows and schema
    val df = spark.createDataFrame(rows.asJava, schema)

    // Write the DataFrame to the temporary table
    df.write.mode("overwrite").saveAsTable(tmpTableName)
  }

  def syncGeocoding(
      spark: SparkSession,
      forceGeocode: Boolean,
      whereGeomNeedsGeocoding: String,
      andInputNeedsGeocoding: String,
      initialNeedsGeomCount: Int,
      providerOptions: Map[String, Any],
      cartoOptions: Map[String, Any],
      provider: String
  ): Unit = {
    // Identifier used to build the temporary table names
    val id = randomUUID().toString
    val temporaryBatchTable = LdsUtils.getTemporaryTableName(inputTable, id, "__carto_tmp_batch")

    val batchSize = calculateBatchSize(provider, cartoOptions)
    var startTime: Long = 0L
    val delay = calculateProviderDelay(provider, cartoOptions)

    // With force_geocode every row is paged. initialNeedsGeomCount is then COUNT(*) with no
    // filter.
    val totalRows = if (forceGeocode) initialNeedsGeomCount else LdsUtils.getNumberOfRows(spark, inputTable)

    val addressIdent = quoteIdentifier(addressColumn)
    val geomIdent = quoteIdentifier(geomColumn)

    try {
      // Iterate over the input table in chunks of batch size
      for (offset <- Range(0, totalRows.toInt) by batchSize) {
        // Collect a batch of distinct addresses from the input table as an array
        val addresses = spark.sql(s"""
          SELECT collect_set(${addressIdent}) AS addresses
          FROM (
            SELECT ${addressIdent},
              ${geomIdent} AS geom
            FROM ${inputTable}
            WHERE ${addressIdent} IS NOT NULL
            ORDER BY ${addressIdent}
            LIMIT ${batchSize}
            OFFSET ${offset}
          )
          ${whereGeomNeedsGeocoding}
        """)
          .collect()(0).getAs[Seq[String]]("addresses")

        // Empty pages skip both the request and the delay, so startTime still refers to the last
        // real request.
        if (!addresses.isEmpty) {
          // Ensure the delay between requests based on the provider
          if (startTime > 0) {
            val executionTime = System.currentTimeMillis() - startTime
            val remainingDelay = delay - executionTime
            if (remainingDelay > 0) {
              Thread.sleep(remainingDelay)
            }
          }
          startTime = System.currentTimeMillis()
          // Execute the geocoding service for the current batch of addresses
          runGeocodingSyncBatchService(spark, addresses, providerOptions, temporaryBatchTable)

          // Merge the results into the input table
          spark.sql(s"""
              |MERGE INTO ${inputTable} AS __input
              |USING ${temporaryBatchTable} AS __batch
              |ON SANITIZE_GEOCODING_ADDRESS_STRING(__input.${addressIdent}) = SANITIZE_GEOCODING_ADDRESS_STRING(__batch.address) ${andInputNeedsGeocoding}
              |WHEN MATCHED THEN
              |  UPDATE SET
              |    __input.${geomIdent} = __batch.geom,
              |    __input.carto_geocode_metadata = __batch.metadata
            """.stripMargin)
        }
      }
      // Drop the temporary table
      spark.sql(s"DROP TABLE IF EXISTS ${temporaryBatchTable}")
    } catch {
      case e: Exception =>
        // Drop the temporary table
        spark.sql(s"DROP TABLE IF EXISTS ${temporaryBatchTable}")
        throw e
    }
  }

  override def execute(spark: SparkSession): Unit = {
    // Check if the API base URL is valid
    if (!LdsUtils.isValidUrl(apiBaseUrl)) {
      throw HandlerError(400 ,"Invalid API URL")
    }

    // Check if the token is valid
    if (!LdsUtils.isValidToken(apiAccessToken)) {
      throw HandlerError(401, "Invalid token")
    }

    if (!LdsUtils.columnExists(spark, inputTable, addressColumn)) {
      throw new Exception(s"Column ${addressColumn} does not exist in the input table ${inputTable}")
    }

    val addressIdent = quoteIdentifier(addressColumn)
    val geomIdent = quoteIdentifier(geomColumn)

    if (!LdsUtils.columnExists(spark, inputTable, geomColumn)) {
      // Missing output columns are added first so every later MERGE can set them.
      spark.sql(s"ALTER TABLE ${inputTable} ADD COLUMNS (${geomIdent} BINARY)")
    }

    if (!LdsUtils.columnExists(spark, inputTable, "carto_geocode_metadata")) {
      spark.sql(s"ALTER TABLE ${inputTable} ADD COLUMNS (carto_geocode_metadata STRING)")
    }

    // Get the carto_options
    val (cartoOptions, providerOptions) = LdsUtils.extractCartoOptions(options)

    // User defined batch size in options
    val batchSize = cartoOptions.get("batch_size") match {
      case Some(size: ujson.Num) if size.num >= 1 => size.num.toInt
      case Some(_) => throw new IllegalArgumentException("Option 'carto_batch_size' must be a positive number.")
      case None => 0
    }

    // Defaults to false. Non-boolean values throw.
    val forceGeocode = cartoOptions.get("force_geocode") match {
      case Some(value: ujson.Bool) => value.value
      case Some(_) => throw new IllegalArgumentException("Option 'force_geocode' must be a boolean.")
      case None => false
    }

    // An empty filter under force_geocode means every row, including ones that already have geom,
    // is geocoded again.
    val whereInputGeomNeedsGeocoding = if (forceGeocode) "" else s"WHERE ${geomIdent} IS NULL"
    // Refers to the geom alias of the paging subquery in syncGeocoding, not to geomColumn.
    val whereGeomNeedsGeocoding = if (forceGeocode) "" else s"WHERE geom IS NULL"
    // Keeps the merges from overwriting rows that already have geom. `__input` is the merge target.
    val andInputNeedsGeocoding = if (forceGeocode) "" else s"AND __input.${geomIdent} IS NULL"

    // Get the required quota for the geocoding
    val requiredQuotaQuery = s"""
        SELECT COUNT(DISTINCT ${addressIdent}), COUNT(*)
        FROM ${inputTable}
        ${whereInputGeomNeedsGeocoding}
    """

    spark.sql(requiredQuotaQuery).collect().headOption match {
      // Spark returns both COUNTs as Long. Any other shape falls to the next case.
      case Some(Row(quota: Long, count: Long)) =>
        val requiredQuota = quota.toInt
        val initialNeedsGeomCount = count.toInt

        // Check the quota and get the provider name
        val provider = LdsUtils.ldsCheckQuota(
          spark, "geocoding", requiredQuota, apiBaseUrl, apiAccessToken
        )

        // Only tomtom uses job-based async geocoding. Every other provider uses synchronous
        // batches.
        if (provider == "tomtom") {
          // Async geocoding
          asyncGeocoding(
            spark,
            whereInputGeomNeedsGeocoding,
            andInputNeedsGeocoding,
            providerOptions,
            cartoOptions,
            provider,
          )
        } else {
          // Sync geocoding
          syncGeocoding(
            spark,
            forceGeocode,
            whereGeomNeedsGeocoding,
            andInputNeedsGeocoding,
            initialNeedsGeomCount,
            providerOptions,
            cartoOptions,
            provider
          )
        }

        // Build and log the output message
        val unsuccessfulRowsQuery = s"SELECT COUNT(*), COUNT(${addressIdent}) FROM ${inputTable} WHERE ${geomIdent} IS NULL"
        val unsuccessfulRowsQueryResult = spark.sql(unsuccessfulRowsQuery).collect().head

        // COUNT(*) counts every row still without geom. COUNT(address) excludes rows with a null
        // address, which are never sent.
        val finallyUngeocodedRows = unsuccessfulRowsQueryResult.getLong(0)
        val unsuccessfulRows = unsuccessfulRowsQueryResult.getLong(1)

        // Example: 100 rows needed geom and 10 still lack it, 4 of them with null address. That
        // gives 90 successful, 6 failed and 96 processed.
        val successfulRows = initialNeedsGeomCount - finallyUngeocodedRows

        val outputMessage = (
          s"${successfulRows+unsuccessfulRows} rows processed, " +
          s"${requiredQuota} unique addresses processed, " +
          s"${successfulRows} rows successfully geocoded in table '${inputTable}', " +
          s"${unsuccessfulRows} rows failed and remain without geom"
        )
        println(outputMessage)
      case Some(_) =>
        throw new IllegalArgumentException("Invalid type for required quota query result.")
      case None =>
        throw new IllegalArgumentException("No results for required quota query.")
    }
  }
}
