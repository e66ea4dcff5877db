package com.rallevia.analytics.toolbox

import org.apache.spark.sql.{Row, SparkSession}
import org.junit.Assert.{assertThrows, assertTrue}

/** One SparkSession per JVM, configured as the runner configures it (extensions by name). */
object TestSpark {
  lazy val spark: SparkSession = host.SqlRunner.session()

  def row(sql: String): Row = spark.sql(sql).head()

  /** Runs the statement (and its rows) and checks that it fails with the given text. */
  def assertFails(sql: String, text: String): Unit = {
    val error = assertThrows(classOf[Throwable], () => spark.sql(sql).collect())
    val messages = Iterator.iterate[Throwable](error)(_.getCause).takeWhile(_ != null).map(String.valueOf(_))
    assertTrue(s"no '$text' in $error", messages.exists(_.contains(text)))
  }
}
