package com.rallevia.analytics.toolbox.stored.procedures

import org.apache.spark.sql.SparkSession

import com.rallevia.analytics.toolbox.lds.LdsUtils

/**
 * Stored Procedure for a tiler. It defines the basic params.
 */
abstract class TilerStoredProcedure extends SQLStoredProcedure {

  /** SQL sentence to get the data. It can be a table name or a query itself */
  var inputTable: String = ""

  /** Name of the resulting table */
  var outputTable: String = ""

  /** Specific options for the tiler stored as a Json object */
  var options: ujson.Value = ujson.Obj()

  /** Returns the body of the procedure, with the exact SQL sentences to be executed */
  def sqlText(columns: Seq[String]): String

  private def isQuery(inputTable: String): Boolean = LdsUtils.isQuery(inputTable)

  override def generateQueries(spark: SparkSession): Seq[String] = {

    val inputTableRef = if (isQuery(inputTable)) {
      val tmpinputTable = s"tmp_${java.util.UUID.randomUUID.toString.replace("-", "_")}"
      spark.sql(
        s"""
           |CREATE OR REPLACE TEMP VIEW $tmpinputTable
           |AS (
           |  $inputTable
           |)
           |""".stripMargin)
      tmpinputTable
    } else {
      inputTable
    }

    // The generators read inputTable, so a query input reaches them as its view
    inputTable = inputTableRef
    val inputColumns = spark.table(inputTableRef).columns

    val effectiveQuery = s"""
         |${sqlText(inputColumns)};
         |DESCRIBE {{output_table}};
         |""".stripMargin
      .replace("{{input_table}}", inputTableRef)
      .replace("{{output_table}}", outputTable)

    effectiveQuery
      .split(";")
      .map(_.trim)
      .filter(_.nonEmpty)
  }

  /**
   * Initialize the basic params required by a Tiler procedure.
   * It could be overriden to add more params
   */
  override def initializeParams(params: Array[String]): Unit = {
    inputTable = params(0)
    outputTable = params(1)
    options = ujson.read(params(2))
  }

}
