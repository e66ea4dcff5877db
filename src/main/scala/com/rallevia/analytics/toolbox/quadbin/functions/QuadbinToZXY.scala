/*
 * Exposes a Spark SQL expression that turns a quadbin cell id into a struct of z, x and y by
 * calling the Python quadbin package through ScalaPy on each row. Because of CodegenFallback,
 * Spark runs the interpreted eval here rather than generated code.
 */
package com.rallevia.analytics.toolbox.quadbin.functions

import me.shadaj.scalapy.py
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.types.{DataType, LongType, StructField, StructType}

case class QuadbinToZXY(inputExpressions: Seq[Expression]) extends Expression with CodegenFallback {

  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression =
    copy(newChildren)

  override def nullable: Boolean = true

  override def eval(input: InternalRow): Any = {
    val cellVal = inputExpressions.head.eval(input)
    // A null cell yields a null struct
    if (Option(cellVal).isEmpty) {
      null
    } else {
      val cell: Long = cellVal.asInstanceOf[Long]
      val quadbin = py.module("quadbin")
      // The Python call returns the tuple as (x, y, z). The row below reorders it to (z, x, y) so
      // its positions match the struct fields declared in dataType.
      val (x, y, z) = quadbin.cell_to_tile(cell).as[(Long, Long, Long)]

      InternalRow.fromSeq(Seq(z, x, y))
    }
  }

  override def dataType: DataType = StructType(
    Seq(
      StructField("z", LongType, nullable = false),
      StructField("x", LongType, nullable = false),
      StructField("y", LongType, nullable = false)
    )
  )

  override def children: Seq[Expression] = inputExpressions
}
