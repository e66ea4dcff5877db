package com.rallevia.analytics.toolbox

import scala.collection.mutable.ArrayBuffer

import org.apache.spark.sql.SparkSession

import com.rallevia.analytics.toolbox.stored.procedures.StoredProcedureFactory

/** Runs a stored procedure call: `CALL_CARTO <project>.carto.<NAME>(<arguments>);`. */
object ATExecute {

  def sql(sql: String, session: SparkSession): Unit = {
    val procedure = StoredProcedureFactory.createProcedure(sql)
      .getOrElse(throw new IllegalArgumentException(s"No stored procedure recognises: $sql"))
    procedure.initializeParams(arguments(sql.substring(sql.indexOf('(') + 1, sql.lastIndexOf(')'))))
    procedure.execute(session)
  }

  /**
   * Splits the text between the call's parentheses on the commas outside quotes. A quoted
   * argument loses its quotes and its backslash-escaped quotes become plain; whitespace outside
   * quotes is dropped.
   */
  def arguments(text: String): Array[String] = {
    val result = ArrayBuffer[String]()
    val current = new StringBuilder
    var quote: Option[Char] = None
    var i = 0
    while (i < text.length) {
      val c = text(i)
      quote match {
        case Some(q) if c == '\\' && i + 1 < text.length && text(i + 1) == q =>
          current += q
          i += 1
        case Some(q) if c == q => quote = None
        case Some(_) => current += c
        case None if c == '\'' || c == '"' => quote = Some(c)
        case None if c == ',' =>
          result += current.toString
          current.clear()
        case None if c.isWhitespace =>
        case None => current += c
      }
      i += 1
    }
    if (result.nonEmpty || current.nonEmpty) result += current.toString
    result.toArray
  }
}
