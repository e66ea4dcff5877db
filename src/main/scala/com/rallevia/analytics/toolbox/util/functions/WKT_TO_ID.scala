/*
 * Exposes a Spark SQL function mapping WKT text to a Long id: the case class wraps execute as a
 * one-argument inferrable function, and execute combines two MurmurHash3 hashes seeded
 * differently.
 */
package com.rallevia.analytics.toolbox.util.functions

import com.rallevia.analytics.toolbox.ATFunction
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._
import scala.util.hashing.MurmurHash3.stringHash

case class WKT_TO_ID(inputExpressions: Seq[Expression]) extends ATFunction(inferrableFunction1(WKT_TO_ID.execute _)){
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(newChildren)

}

object WKT_TO_ID extends Serializable {
  // Builds a 64-bit id from two MurmurHash3 hashes of the WKT text
  def execute(wkt: String): Long = {
    val hash = stringHash(wkt, 128)
    val hash2 = stringHash(wkt, 256)
    // Signum gives -1, 0 or 1; adding 1 then halving yields 1 only when hash2 is positive, so bit
    // 31 flags hash2 > 0 (for example, -5 gives 0 and 7 gives 1 << 31).
    val sign2Bit = ((Math.signum(hash2).toLong + 1) / 2L) << 31
    (Math.abs(hash + 1).toLong << 32) | sign2Bit | Math.abs(hash2).toLong
  }
}
