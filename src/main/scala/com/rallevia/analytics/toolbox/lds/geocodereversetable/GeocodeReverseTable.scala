/*
 * Fills a table's address column by reverse geocoding each point geometry through an HTTP
 * geocoding endpoint, working in batches. initializeParams must run first: it stores the URL,
 * token, table, column names, language and JSON options in mutable fields that the other methods
 * read. execute validates those fields, adds the address column if it is missing and checks quota.
 * It then walks the table in offset windows, sending each window's distinct null-address
 * coordinates to runService. runService writes the results to a temporary table that is merged
 * back and always dropped, and the run ends by printing how many null addresses were filled.
 */
package com.rallevia.analytics.toolbox.lds.geocodereversetable

import java.util.UUID.randomUUID
import scala.collection.JavaConverters._
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.{StructType, StringType, DoubleType, ArrayType}
import org.apache.spark.sql.Row
import com.rallevia.analytics.toolbox.stored.procedures.StoredProcedure
import com.rallevia.analytics.toolbox.lds.{LdsUtils, HandlerError}

/**
 * Fields hold per-call state written by initializeParams and read by execute, runService and
 * processGeocodingReverseResponse, so a call to execute relies on a prior initializeParams on the
 * same instance.
 */
class GeocodeReverseTable extends StoredProcedure {

    override def name = "GEOCODE_REVERSE_TABLE"

    var apiBaseUrl = ""
    var apiAccessToken = ""
    var inputTable = ""
    var geomColumn = ""
    var addressColumn = ""
    var language = ""
    var options: ujson.Value = ujson.Obj()

    // Max batch sizes per provider
    val batchSizes: Map[String, Int] = Map()

    /**
    * Default batch size for providers not listed in batchSizes
    */
    val defaultBatchSize = 10000

    /**
     * A user value under batch_size wins when it is a JSON number of at least 1, truncated by
     * toInt (2.7 gives 2). When the key is absent the provider map is used, and since batchSizes
     * is empty every provider gets defaultBatchSize, 10000.
     */
    def calculateBatchSize(provider: String, cartoOptions: Map[String, Any]): Int = {
        val userDefinedBatchSize = cartoOptions.get("batch_size") match {
            case Some(size: ujson.Num) if size.num >= 1 => size.num.toInt
            // Reached by any present value that failed the case above, such as 0, 0.5 or a string.
            case Some(_) => throw new IllegalArgumentException("Option 'carto_batch_size' must be a positive number.")
            case _ => 0 // Default value if "carto_batch_size" is not set
        }

        if (userDefinedBatchSize > 0) {
            userDefinedBatchSize
        }
        else {
            batchSizes.getOrElse(provider, defaultBatchSize)
        }
    }

    /**
     * Reads fixed positions 0 to 6, so params needs at least seven entries. Empty strings stand
     * for missing values.
     */
    override def initializeParams(params: Array[String]): Unit = {

        // Required parameters
        apiBaseUrl = params(0)
        if (apiBaseUrl.isEmpty) {
            throw new HandlerError(400, "api_base_url parameter is missing")
        }
        apiAccessToken = params(1)
        if (apiAccessToken.isEmpty) {
            throw new HandlerError(400, "api_access_token parameter is missing")
        }

        if (params(2).isEmpty) {
            throw new HandlerError(400, "input_table parameter is missing")
        }
        // Backticks are stripped before splitting, so "`c`.s.t" gives c, s, t and is rebuilt as
        // `c`.`s`.`t`; a name with an extra dot yields four parts and is rejected.
        val inputParts = params(2).replace("`", "").split("\\.")
        if (inputParts.length != 3) {
            throw new HandlerError(400, "input_table must be in format: catalog.schema.table")
        }
        inputTable = inputParts.map(part => s"`$part`").mkString(".")
        geomColumn = if (params(3).isEmpty) "geom" else params(3)
        addressColumn = params(4)
        if (addressColumn.isEmpty) {
            throw new HandlerError(400, "address_column parameter is missing")
        }

        // Optional parameters
        language = params(5)
        // A non-empty string must be valid JSON or ujson.read throws.
        options = if (params(6).isEmpty) ujson.Obj() else ujson.read(params(6))
    }

    /**
     * Recognises three response shapes and uses only the first element of each list. It returns
     * the address, or null when no shape matched, together with the original point that the later
     * MERGE joins on.
     */
    def processGeocodingReverseResponse(
        response: Any,
        point: Seq[Double]
        ): Map[String, Any] = {

        // Type checker for List[Map[String, Any]]
        def isListOfMap(x: Any): Boolean = x match {
            // Only the head is inspected, because erased generics mean the List and Map patterns
            // used below check nothing about element types.
            case l: List[_] => l.nonEmpty && l.headOption.exists(_.isInstanceOf[Map[_, _]])
            case _ => false
        }

        val address: Option[String] = response match {
            // First shape: addresses[0].address.freeformAddress.
            case resp: Map[String, Any] if resp.contains("addresses") =>
                resp.get("addresses") match {
                    case Some(list: List[Map[String, Any]]) if isListOfMap(list) =>
                        list.headOption.flatMap(_.get("address")).flatMap {
                            case addrMap: Map[String, Any] => addrMap.get("freeformAddress").collect { case addr: String => addr }
                            case _ => None
                        }
                    case _ => None
                }

            // Second shape: a bare list whose first element carries formattedAddress.
            case respList: List[Map[String, Any]] if isListOfMap(respList) =>
                respList.headOption.flatMap(_.get("formattedAddress")).collect { case addr: String => addr }

            // Third shape: features[0].place_name_<language>, for example place_name_es for
            // language "es"; place_name is read only when no language was given.
            case resp: Map[String, Any] if resp.contains("features") =>
                resp.get("features") match {
                    case Some(featureList: List[Map[String, Any]]) if isListOfMap(featureList) =>
                        featureList.headOption.flatMap { feature =>
                            if (language.nonEmpty) {
                                feature.get(s"place_name_$language").collect { case addr: String => addr }
                            } else {
                                feature.get("place_name").collect { case addr: String => addr }
                            }
                        }
                    case _ => None
                }

            case _ => None
        }

        Map(
            "address" -> address.orNull,
            "point" -> point,
        )
    }

    /**
     * Sends one GET per point, one after another on the driver, and saves every parsed result to
     * tmpTableName with overwrite, which replaces the previous batch's rows.
     */
    def runService(
        spark: SparkSession,
        points: Seq[Seq[Double]],
        options: Map[String, Any],
        tmpTableName: String
    ): Unit = {
        val config = Map(
            "api_url" -> apiBaseUrl,
            "token" -> apiAccessToken
        )
        val method = "GET"
        val endpoint = "/v3/lds/geocoding/reverse"

        val processedReverseGeocodingResponses = points.map { point =>

            // Data
            val stringifiedOptions = if (options.nonEmpty) ujson.write(LdsUtils.mapToUjson(options)) else "{}"
            // Index 0 is longitude and index 1 is latitude, matching the array(ST_X, ST_Y) order
            // built in execute.
            val baseMap: Map[String, Object] = Map(
                "lon" -> point(0).asInstanceOf[Object],
                "lat" -> point(1).asInstanceOf[Object],
                "options" -> stringifiedOptions
            )
            val data = baseMap ++ (if (language.nonEmpty) Map("lang" -> language) else Map())

            val response = LdsUtils.execute(method, endpoint, data, config)
            processGeocodingReverseResponse(response, point)
        }

        val rows = processedReverseGeocodingResponses.map { record =>
            Row(record("address"), record("point"))
        }
        // address is nullable because unmatched responses produce null through orNull.
        val schema = new StructType()
            .add("address", StringType, true)
            .add("point", ArrayType(DoubleType), true)
        val javaRows = rows.asJava
        val df = spark.createDataFrame(javaRows, schema)

        df.write.mode("overwrite").saveAsTable(tmpTableName)
    }

    /**
     * Doubles any embedded backtick and wraps the result, so a`b becomes `a``b`.
     */
    private def quoteIdentifier(name: String): String =
        "`" + name.replace("`", "``") + "`"

    /**
    * Main execution function
    */
    override def execute(
        spark: SparkSession,
    ): Unit = {

        // Check if url is valid
        if (!LdsUtils.isValidUrl(apiBaseUrl)) {
            throw new HandlerError(400, "Invalid API URL")
        }
        // Check if token is valid
        if (!LdsUtils.isValidToken(apiAccessToken)) {
            throw new HandlerError(401, "Invalid token")
        }

        // Check if geomColumn exists
        if (!LdsUtils.columnExists(spark, inputTable, geomColumn)) {
            throw new Exception(s"Column $geomColumn does not exist in the input table $inputTable")
        }

        val geomCol = quoteIdentifier(geomColumn)
        val addressCol = quoteIdentifier(addressColumn)

        // Check if addressColumn exists or if not create it with correct type
        if (!LdsUtils.columnExists(spark, inputTable, addressColumn)) {
            // The column is added as STRING, so every existing row starts null and counts as
            // pending.
            spark.sql(s"ALTER TABLE $inputTable ADD COLUMNS ($addressCol STRING)")
        }

        // Count rows with address column with null value before reverse geocoding
        val nullRowsQuery = s"SELECT COUNT(*) FROM $inputTable WHERE $addressCol IS NULL"
        // Baseline count, compared with the count taken after the batches to report progress.
        val nullRows = spark.sql(nullRowsQuery).head().getLong(0)

        // Count required quota for reverse geocoding
        val requiredQuotaQuery = s"""
        SELECT COUNT(DISTINCT $geomCol) AS required_quota
        FROM $inputTable
        WHERE $addressCol IS NULL
    """
        // Distinct geometries are counted because each batch deduplicates coordinates with
        // collect_set, so repeated points cost one request.
        val requiredQuotaResult = spark.sql(requiredQuotaQuery).collect().headOption
        val requiredQuota = requiredQuotaResult.map(_.getLong(0)).getOrElse(0L).toInt

        // Check LDS quota
        val provider = LdsUtils.ldsCheckQuota(spark, "geocoding", requiredQuota, apiBaseUrl, apiAccessToken)

        // Extract carto options
        val (cartoOptions, providerOptions) = LdsUtils.extractCartoOptions(options)

        // Batch logic

        // Calculate batch size
        val batchSize = calculateBatchSize(provider, cartoOptions)

        // Table names
        val id: String = randomUUID().toString
        // The UUID makes the temporary table name unique to this run.
        val temporaryBatchTable = LdsUtils.getTemporaryTableName(inputTable, id, "__carto_tmp_batch")

        // For each batch, MERGE copies addresses into input rows whose ST_X/ST_Y equal the stored
        // point and whose address is still null, so rows sharing coordinates receive the same
        // address.
        try {
            // Get total number of rows
            val totalRows: Long = LdsUtils.getNumberOfRows(spark, inputTable)

            // Iterate over batches
            for (offset <- 0 until totalRows.toInt by batchSize) {
                // Windows cover non-null-geometry rows in geometry order regardless of address, so
                // filling addresses does not shift later offsets. For example, 25000 rows and
                // batch size 10000 give offsets 0, 10000 and 20000. A window with no null
                // addresses yields an empty array and an empty merge.
                val coordinatesArray = spark.sql(s"""
          SELECT collect_set(array(ST_X($geomCol), ST_Y($geomCol))) AS coordinates_array
          FROM (
            SELECT $geomCol, $addressCol
            FROM $inputTable
            WHERE $geomCol IS NOT NULL
            ORDER BY $geomCol
            LIMIT $batchSize
            OFFSET $offset
          )
          WHERE $addressCol IS NULL
        """).collect()(0).getAs[Seq[Seq[Double]]]("coordinates_array")

                // Run the reverse geocoding service for the current batch
                runService(spark, coordinatesArray, providerOptions, temporaryBatchTable)

                // Merge the results into the input table
                spark.sql(s"""
            |MERGE INTO $inputTable AS __input
            |USING $temporaryBatchTable AS __batch
            |ON ST_X(__input.$geomCol) = __batch.point[0] AND ST_Y(__input.$geomCol) = __batch.point[1] AND __input.$addressCol IS NULL
            |WHEN MATCHED THEN
            |  UPDATE SET
            |    __input.$addressCol = __batch.address
          """.stripMargin)
            }

            // Remove temporary batch table
            spark.sql(s"DROP TABLE IF EXISTS $temporaryBatchTable")
        } catch {
            case e: Exception =>
                // Ensure the temporary table is removed if an error occurs
                spark.sql(s"DROP TABLE IF EXISTS $temporaryBatchTable")
                // Rethrown after cleanup so the caller sees the original failure.
                throw e
        }

        // Count rows with address column with null value after reverse geocoding
        val currentNullRows = spark.sql(nullRowsQuery).head().getLong(0)

        // Calculate total geocoded rows
        val rowsUpdated = nullRows - currentNullRows

        // The count is the drop in null addresses. For example, 120 before and 15 after prints
        // "105 rows updated"; points the service could not resolve stay null and are not counted.
        val outputMessage = s"$rowsUpdated rows updated in table $inputTable"
        println(outputMessage)
    }
}
