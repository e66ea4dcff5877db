/*
 * Registers every function description in LdsUtilRegistry.functions with the given Spark session
 * extensions, one per ATFunction.register call.
 */
package com.rallevia.analytics.toolbox.lds

import com.rallevia.analytics.toolbox.ATFunction
import org.apache.spark.sql.SparkSessionExtensions

object LdsUtilRegistrator {

  def injectLdsUtil(extensions: SparkSessionExtensions): Unit =
    LdsUtilRegistry.functions.foreach(ATFunction.register(extensions))

}
