/*
 * Collapses every whitespace run in an address to one space and trims the ends, passing null
 * through as null; the case class exposes execute through ATFunction.
 */
package com.rallevia.analytics.toolbox.util.functions

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._

import com.rallevia.analytics.toolbox.ATFunction

object SANITIZE_GEOCODING_ADDRESS_STRING {
  def execute(address: String): String = {
    if (address == null) {
      null
    } else {
      // For example, "  12\tMain   St " becomes "12 Main St".
      address.replaceAll("\\s+", " ").trim()
    }
  }
}

case class SANITIZE_GEOCODING_ADDRESS_STRING(inputExpressions: Seq[Expression]) extends ATFunction(SANITIZE_GEOCODING_ADDRESS_STRING.execute _) {
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(inputExpressions = newChildren)
}
