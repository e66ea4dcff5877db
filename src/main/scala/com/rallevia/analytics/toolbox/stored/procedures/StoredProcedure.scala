package com.rallevia.analytics.toolbox.stored.procedures

import org.apache.spark.sql.SparkSession

abstract class StoredProcedure {

  def name: String

  /**
   * name is inserted into the pattern unescaped, so regex characters in it take effect.
   */
  def header = s"(^|^\\s*|\\s*)call_carto\\s[a-z0-9_\\-]*\\.carto\\.${name}\\("

  def footer = "\\);($|$\\s*|\\s*)"

  /**
   * Case-insensitive, and the whole text must match, e.g. "CALL_CARTO p.carto.<name>( ... );".
   */
  def regex = s"(?i)${header}(.|\\s)*${footer}"

  /**
   * Checks if the SQL text is a call this stored procedure. Default implementation, can be override for
   * customization.
   *
   * @return true is the SQL text corresponds a valid call to this procedure
   */
  def isCalled(sqlText: String): Boolean = {
    sqlText.matches(regex)
  }

  /**
   * Initialize parameters. Allows custom parameter initialization.
   */
  def initializeParams(params: Array[String]): Unit

  /**
   * Execute the procedure. Either call `spark.sql` directly or generate SQL statements.
   */
  def execute(spark: SparkSession): Unit
}
