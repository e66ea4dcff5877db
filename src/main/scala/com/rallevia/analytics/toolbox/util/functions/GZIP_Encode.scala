/*
 * Gzip-compresses bytes: execute writes the whole input through a GZIPOutputStream into an
 * in-memory buffer, and GZIP_Encode passes execute to ATFunction.
 */
package com.rallevia.analytics.toolbox.util.functions

import com.rallevia.analytics.toolbox.ATFunction
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

case class GZIP_Encode(inputExpressions: Seq[Expression])
  extends ATFunction(inputExpressions, GZIP_Encode.execute) {

  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(newChildren)

}

object GZIP_Encode {

  private def execute(bytes: Array[Byte]): Array[Byte] = {
    val baos = new ByteArrayOutputStream()
    val gzip = new GZIPOutputStream(baos)
    gzip.write(bytes)
    // Closing finishes the stream and writes the gzip trailer, so the buffer is read only
    // afterwards.
    gzip.close()
    baos.toByteArray
  }

}
