/*
 * Registers each quadbin function description from QuadbinRegistry with the Spark session
 * extensions through ATFunction.register, in list order.
 */
package com.rallevia.analytics.toolbox.quadbin

import org.apache.spark.sql.SparkSessionExtensions
import com.rallevia.analytics.toolbox.ATFunction

object QuadbinRegistrator {
  def injectQuadbin(extensions: SparkSessionExtensions): Unit = {
    QuadbinRegistry.functions.foreach { f => ATFunction.register(extensions, f) }
  }
}
