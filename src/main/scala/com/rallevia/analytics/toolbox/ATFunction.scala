package com.rallevia.analytics.toolbox

import java.util.Locale

import scala.reflect.ClassTag

import org.apache.sedona.sql.UDF.Catalog
import org.apache.spark.sql.SparkSessionExtensions
import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.catalyst.expressions.{Expression, ExpressionInfo}
import org.apache.spark.sql.sedona_sql.expressions.{InferrableFunction, InferredExpression}
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._

/**
 * Base of the toolbox's SQL functions: a Sedona InferredExpression that picks, among its functions,
 * the one whose arity matches the call and infers the SQL types from the Scala signature.
 */
abstract class ATFunction(functions: Seq[InferrableFunction]) extends InferredExpression(functions: _*) {

  def this(function: InferrableFunction) = this(Seq(function))

  def this(inputExpressions: Seq[Expression], function: Array[Byte] => Array[Byte]) =
    this(inferrableFunction1(function))
}

object ATFunction {

  /**
   * Describes a function class for registration. The SQL name is the class name, except that the
   * quadbin classes go by QUADBIN_<REST>, e.g. QuadbinFromZXY is QUADBIN_FROMZXY.
   */
  def function[T <: Expression: ClassTag](): Catalog.FunctionDescription = {
    val functionClass = implicitly[ClassTag[T]].runtimeClass
    val className = functionClass.getSimpleName
    val name =
      if (className.startsWith("Quadbin")) "QUADBIN_" + className.stripPrefix("Quadbin").toUpperCase(Locale.ROOT)
      else className
    val constructor = functionClass.getConstructor(classOf[Seq[_]])
    (
      FunctionIdentifier(name),
      new ExpressionInfo(functionClass.getCanonicalName, name),
      (arguments: Seq[Expression]) => constructor.newInstance(arguments).asInstanceOf[Expression]
    )
  }

  def register(extensions: SparkSessionExtensions, function: Catalog.FunctionDescription): Unit =
    extensions.injectFunction(function)

  def register(extensions: SparkSessionExtensions): Catalog.FunctionDescription => Unit =
    function => register(extensions, function)
}
