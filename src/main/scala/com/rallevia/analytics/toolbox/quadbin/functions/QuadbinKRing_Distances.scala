/*
 * Spark SQL expression listing the cells within k steps of a quadbin cell, each paired with its
 * distance from that cell. eval calls the Python quadbin k_ring through ScalaPy, scores each
 * neighbour with QuadbinDistance.execute, and packs the pairs as rows of the struct array declared
 * by dataType. A null input or a non-positive cell gives null.
 */
package com.rallevia.analytics.toolbox.quadbin.functions

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.catalyst.util.ArrayData
import org.apache.spark.sql.types.ArrayType
import org.apache.spark.sql.types.DataType
import org.apache.spark.sql.types.LongType
import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.types.StructType
import me.shadaj.scalapy.py

case class QuadbinKRing_Distances(inputExpressions: Seq[Expression]) extends Expression with CodegenFallback {
  override def nullable: Boolean = true

  override def eval(input: InternalRow): Any = {
    val cell = inputExpressions(0)
    val k = inputExpressions(1)

    // A null cell unboxes to 0L here, so it is the cellVal > 0L test below that turns it into a
    // null result.
    val cellVal = cell.eval(input).asInstanceOf[Long]
    val kVal = k.eval(input).asInstanceOf[Integer]

    if (Option(cellVal).isDefined && Option(kVal).isDefined) {
      if (cellVal > 0L) {
        val quadbin = py.module("quadbin")
        val result = quadbin.k_ring(
          py.Any.from(cellVal),
          py.Any.from(kVal.intValue)
        ).as[Seq[Long]].map(neighbour => (neighbour, QuadbinDistance.execute(cellVal, neighbour))).toArray

        ArrayData.toArrayData(
          // Pack each (quadbin, distance) pair into a row
          result.map { case (quadbin, distance) =>
            InternalRow.fromSeq(Seq(
              quadbin,
              distance
            ))
          }
        )
      } else {
        null
      }
    } else {
      null
    }
  }

  /**
   * The field order must match the Seq(quadbin, distance) rows that eval builds.
   */
  override def dataType: DataType = ArrayType(StructType(Seq(
    StructField("quadbin", LongType, nullable = false),
    StructField("distance", LongType, nullable = false)
  )))

  override def children: Seq[Expression] = inputExpressions
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = {
    copy(newChildren)

  }

  override def canEqual(that: Any): Boolean = that.isInstanceOf[QuadbinKRing_Distances]
}
