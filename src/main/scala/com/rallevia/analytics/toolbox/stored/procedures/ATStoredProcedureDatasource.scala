/*
 * A read-only Spark file format, registered as at_stored_procedure, runs the SQL from its "sql"
 * option when the reader is built. For each file read it then returns a single "OK" row in a fixed
 * one-column "status" schema. Writing is rejected.
 */
package com.rallevia.analytics.toolbox.stored.procedures

import com.rallevia.analytics.toolbox.ATExecute
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, Path}
import org.apache.hadoop.mapreduce.Job
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.datasources.{OutputWriterFactory, PartitionedFile}
import org.apache.spark.sql.execution.datasources.binaryfile.BinaryFileFormat
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

class ATStoredProcedureDatasource extends BinaryFileFormat {
  override def inferSchema(sparkSession: SparkSession, options: Map[String, String], files: Seq[FileStatus]): Option[StructType] = {
    val schema = StructType(
      Seq(
        StructField(name = "status", dataType = StringType, nullable = true)
      )
    )
    Some(schema)
  }

  /**
   * Any write through this format fails straight away with UnsupportedOperationException.
   */
  override def prepareWrite(sparkSession: SparkSession, job: Job, options: Map[String, String], dataSchema: StructType): OutputWriterFactory = {
    throw new UnsupportedOperationException("Write operation is not supported")
  }

  /**
   * Without splitting, each file stays one partitioned file, so the reader function below yields
   * exactly one "OK" row per file.
   */
  override def isSplitable(sparkSession: SparkSession, options: Map[String, String], path: Path): Boolean = false

  override def shortName(): String = "at_stored_procedure"

  override def buildReader(sparkSession: SparkSession, dataSchema: StructType, partitionSchema: StructType, requiredSchema: StructType, filters: Seq[Filter], options: Map[String, String], hadoopConf: Configuration): (PartitionedFile) => Iterator[InternalRow] = {
    // Scala Map apply throws NoSuchElementException when the "sql" option is missing.
    val sql = options("sql")
    // The SQL runs here, once per buildReader call and before any file is read; the returned
    // function only emits rows and never re-runs it.
    ATExecute.sql(sql, sparkSession)
    (file: PartitionedFile) => Seq(InternalRow.fromSeq(Seq(UTF8String.fromString("OK")))).iterator
  }
}
