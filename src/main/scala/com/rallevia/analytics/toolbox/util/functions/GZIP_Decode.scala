/*
 * Decompresses gzip bytes: execute wraps the input in a GZIPInputStream, copies it in 1024-byte
 * chunks into a growing in-memory buffer, and GZIP_Decode passes execute to ATFunction.
 */
package com.rallevia.analytics.toolbox.util.functions

import com.rallevia.analytics.toolbox.ATFunction
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.util.zip.GZIPInputStream

case class GZIP_Decode(inputExpressions: Seq[Expression])
  extends ATFunction(inputExpressions, GZIP_Decode.execute) {

  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(newChildren)

}

object GZIP_Decode {

  private def execute(bytes: Array[Byte]): Array[Byte] = {
    val bais = new ByteArrayInputStream(bytes)
    val gzip = new GZIPInputStream(bais)

    val baos = new ByteArrayOutputStream()
    val buffer = new Array[Byte](1024)
    var n = 0
    // The assignment sits inside the condition so each read result is tested before any write, and
    // -1 marks end of stream.
    while ( {
      n = gzip.read(buffer); n >= 0
    }) baos.write(buffer, 0, n)
    gzip.close()
    baos.toByteArray
  }

}
