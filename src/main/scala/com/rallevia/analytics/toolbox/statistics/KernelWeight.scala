/*
 * Computes a kernel weight for a distance z as a Spark SQL expression, choosing the kernel formula
 * by name. The case class passes execute to ATFunction. Execute builds one lambda per kernel and
 * applies the one that matches the lower-cased name.
 */
package com.rallevia.analytics.toolbox.statistics

import com.rallevia.analytics.toolbox.ATFunction
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._

case class KERNEL_WEIGHT(inputExpressions: Seq[Expression]) extends ATFunction(KERNEL_WEIGHT.execute _) {
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(newChildren)
}

object KERNEL_WEIGHT {
  /**
   * With z = 0.5, triangular gives 0.5, quadratic gives 0.75 * 0.75 = 0.5625 and quartic gives
   * 0.9375 * 0.5625 ≈ 0.527.
   */
  private def execute(z: Double, kernel_function: String) = {
    val kernel_weight_uniform = (z: Double) => 0.5
    val kernel_weight_triangular = (z: Double) => 1 - z.abs
    val kernel_weight_quadratic = (z: Double) => 0.75 * (1 - z * z)
    val kernel_weight_quartic = (z: Double) => 0.9375 * math.pow(1-z*z, 2)
    val kernel_weight_gaussian = (z: Double) => 1/math.sqrt(2*math.Pi) * math.exp(-0.5 * math.pow(z, 2))
    // Multiplies z by 3 before the Gaussian, so z = 1 falls three standard deviations out:
    // exp(-4.5) / sqrt(2π) ≈ 0.0044.
    val kernel_weight_scaled_gaussian = (z: Double) => 1/math.sqrt(2*math.Pi) * math.exp(-0.5 * math.pow(z*3, 2))
    val kernel_weight_inverse = (z: Double) => 1/(1 + z)
    val kernel_weight_inverse_square = (z: Double) => 1/math.pow(1 + z, 2)
    val kernel_weight_exponential = (z: Double) => math.exp(-z)

    // Matching ignores case, so "Gaussian" and "GAUSSIAN" both pick the gaussian kernel, and any
    // name outside the listed cases throws.
    kernel_function.toLowerCase match {
      case "uniform" => kernel_weight_uniform(z)
      case "triangular" => kernel_weight_triangular(z)
      case "quadratic" => kernel_weight_quadratic(z)
      case "quartic" => kernel_weight_quartic(z)
      case "gaussian" => kernel_weight_gaussian(z)
      case "bounded_gaussian" => kernel_weight_scaled_gaussian(z)
      case "inverse" => kernel_weight_inverse(z)
      case "inverse_square" => kernel_weight_inverse_square(z)
      case "exponential" => kernel_weight_exponential(z)
      case _ => throw new Exception(s"Unknown kernel function: $kernel_function")
    }
  }
}
