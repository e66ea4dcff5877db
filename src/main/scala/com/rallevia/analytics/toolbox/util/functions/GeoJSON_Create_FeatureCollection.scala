/*
 * Builds a GeoJSON FeatureCollection string from an array of feature JSON strings given by the
 * first child expression, evaluated through CodegenFallback.
 */
package com.rallevia.analytics.toolbox.util.functions

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.util.ArrayData
import org.apache.spark.sql.types.{DataType, StringType}
import org.apache.spark.unsafe.types.UTF8String

// Returns string
case class GeoJSON_Create_FeatureCollection(inputExpressions: Seq[Expression]) extends Expression with CodegenFallback {

  override def nullable: Boolean = true

  override def eval(input: InternalRow): Any = {
    val array = inputExpressions.head.eval(input).asInstanceOf[ArrayData]
    // A null array yields null, matching nullable being true; an empty array gives a collection
    // whose features list is empty.
    if (array == null) return null
    val features = array.toSeq[UTF8String](StringType).map(_.toString)
    // Each element is parsed so it is embedded as JSON, not as a quoted string; invalid JSON makes
    // ujson.read throw.
    val gjFeatures = features.map(ujson.read(_))
    val json = ujson.Obj(
      "type" -> "FeatureCollection",
      "features" -> ujson.Arr.from(gjFeatures))
    UTF8String.fromString(ujson.write(json))
  }

  override def dataType: DataType = StringType

  override def children: Seq[Expression] = inputExpressions

  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(newChildren)

}
