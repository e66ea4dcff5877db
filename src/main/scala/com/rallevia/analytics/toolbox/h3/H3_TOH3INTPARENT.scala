package com.rallevia.analytics.toolbox.h3

import com.rallevia.analytics.toolbox.ATFunction
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._ // Converts the function into an InferrableFunction

case class H3_TOH3INTPARENT(inputExpressions: Seq[Expression])
    extends ATFunction(H3_TOH3INTPARENT.execute _) {
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression =
    copy(inputExpressions = newChildren)
}

object H3_TOH3INTPARENT {

  /**
   * Precedence groups this as (cell & ~mask) | (res << 52) | (digits >> res * 3). With res = 9 the
   * 45-bit digit mask shifts by 27, leaving 18 bits, so digits 10 to 15 become 7.
   */
  private def execute(cell: Long, res: Int): Long = {
    // Set the resolution bits to `res` and mark every digit finer than `res` as unused (7)
    cell & ~0x00f0000000000000L | (res.toLong << 52) | (0x00001fffffffffffL >> res * 3)
  }

}
