package com.rallevia.analytics.toolbox.tiler

import java.util.Locale

import org.apache.spark.sql.SparkSession

object TilerUtils {

  /**
   * Given a list of aggregations and properties separated by ';', get the alias, the formula and the type
   * (Number or String) of each one.
   */
  def getVariables(inputTable: String, attributesSQL: String, session: SparkSession, isAgg: Boolean = true): Seq[(String, String, String)] = {
    if (attributesSQL.isEmpty) {
      return Seq.empty
    }

    // Using it as a custom separator to support the usage of 'AS'
    val ALIAS_SPLITTER = "__as__"

    def toNumeric(t: String): String = {
      if (Seq("int", "bigint", "smallint", "tinyint", "float", "double").contains(t.toLowerCase(Locale.ROOT))) {
        "Number"
      } else {
        "String"
      }
    }

    def hasAlias(formula: String, alias: String): Boolean = {
      (formula.trim.toLowerCase(Locale.ROOT) != alias.trim.toLowerCase(Locale.ROOT)) || (alias.trim.split(" ").length == 1 && !alias.trim.contains("(") && !alias.trim.contains(")"))
    }

    val hasID = session.sql(s"SELECT * FROM $inputTable LIMIT 1").columns.contains("id")
    // Split on ';' outside of quoted strings
    val splitRegex = ";(?=(?:[^\\'\"]|\\'[^\\']*\\'|\"[^\"]*\")*$)"
    val formulas = attributesSQL.split(splitRegex)
    val selectClause = formulas.mkString(", ")
    val sql =
      if (isAgg) {
        if (hasID) {
          s"SELECT $selectClause FROM $inputTable GROUP BY id"
        } else {
          s"SELECT $selectClause FROM $inputTable GROUP BY monotonically_increasing_id()"
        }
      } else {
        s"SELECT $selectClause FROM $inputTable"
      }

    val schema = session.sql(sql).schema
    val aliases = schema.fields.map(_.name)
    val types = schema.fields.map(_.dataType.simpleString)

    aliases
      .zip(formulas)
      .zip(types)
      .map { case ((alias, formula), t) => (alias, formula, toNumeric(t)) }
      .zipWithIndex
      .map { case ((alias, formula, t), ind) =>
        // Check if there is an alias for the attribute
        val adjustedAlias = if (hasAlias(formula, alias)) alias else s"property_$ind"
        // Keep everything before the last ' AS ' in the formula
        val adjustedFormula =
          if (hasAlias(formula, alias)) formula.reverse.replaceFirst("(?i) SA ", ALIAS_SPLITTER.reverse).reverse.split(ALIAS_SPLITTER)(0).trim
          else formula

        (adjustedAlias, adjustedFormula, t)
      }
      .map { case (alias, formula, t) =>
        (alias.trim, formula.replaceAll("((?i) AS)*\\s*" + alias + "$", "").trim, t)
      }
  }

}
