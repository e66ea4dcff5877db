// The host's part (stand-in for the Spark host that loads the toolbox, in production a Databricks
// cluster): a local SparkSession configured as the host would be (HostExtension, Delta as the
// default table format, the toolbox through spark.sql.extensions), running the statements of a SQL
// file, each ending with ';' at the end of a line, and printing each result.
package host

import java.nio.file.{Files, Paths}

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

import org.apache.spark.sql.SparkSession

object SqlRunner {

  def session(): SparkSession = SparkSession.builder()
    .master("local[2]")
    .appName("toolbox")
    .config("spark.ui.enabled", "false")
    .config("spark.log.level", "ERROR")
    .config("spark.sql.shuffle.partitions", "2")
    .config("spark.databricks.delta.snapshotPartitions", "2")
    .config("spark.sql.warehouse.dir", Files.createTempDirectory("warehouse").toString)
    .config("spark.sql.extensions",
      "host.HostExtension,io.delta.sql.DeltaSparkSessionExtension,com.rallevia.analytics.toolbox.sql.SparkExtension")
    .config("spark.sql.catalog.spark_catalog", "org.apache.spark.sql.delta.catalog.DeltaCatalog")
    .config("spark.sql.sources.default", "delta")
    .config("spark.sql.legacy.createHiveTableByDefault", "false")
    .getOrCreate()

  /** The statements of a SQL text: each ends with ';' at the end of a line. */
  def statements(text: String): Seq[String] = {
    val lines = text.split("\n").filterNot(_.trim.startsWith("--"))
    val ends = lines.indices.filter(i => lines(i).trim.endsWith(";"))
    (-1 +: ends).zip(ends).map { case (from, to) => lines.slice(from + 1, to + 1).mkString("\n").trim }
  }

  def main(args: Array[String]): Unit = {
    val spark = session()
    statements(new String(Files.readAllBytes(Paths.get(args(0))), "UTF-8")).foreach { statement =>
      println(s"\n> $statement")
      try {
        val result = spark.sql(statement)
        result.collect().foreach(row => println(row.toSeq.map(show).mkString(" | ")))
      } catch {
        case NonFatal(e) => println(s"ERROR: ${e.getMessage}")
      }
    }
    spark.stop()
  }

  private def show(value: Any): String = value match {
    case bytes: Array[Byte] => bytes.map("%02x".format(_)).mkString
    case seq: Seq[_] => seq.map(show).mkString("[", ", ", "]")
    case other => String.valueOf(other)
  }
}
