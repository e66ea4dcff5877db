/*
 * Spark SQL function giving the k-ring of a quadbin cell: ATFunction wraps execute via
 * inferrableFunction2, and execute asks the Python quadbin module, through ScalaPy, for the
 * neighbouring cells.
 */
package com.rallevia.analytics.toolbox.quadbin.functions

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._
import me.shadaj.scalapy.py

import com.rallevia.analytics.toolbox.ATFunction

case class QuadbinKRing(inputExpressions: Seq[Expression])
  extends ATFunction(Seq(inferrableFunction2(QuadbinKRing.execute))) {
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(inputExpressions = newChildren)
}

object QuadbinKRing {
  private def execute(
    cell: Long,
    k: Int
  ): Array[Long] = {
    val quadbin = py.module("quadbin")
    // The Python list from k_ring is read back as a Seq[Long] and then copied into an array.
    val result = quadbin.k_ring(py.Any.from(cell), py.Any.from(k)).as[Seq[Long]]

    result.toArray
  }
}
