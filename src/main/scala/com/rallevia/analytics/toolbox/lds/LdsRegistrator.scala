/*
 * Registers every function description in LdsRegistry.functions with the given Spark session
 * extensions, one per ATFunction.register call.
 */
package com.rallevia.analytics.toolbox.lds

import com.rallevia.analytics.toolbox.ATFunction
import org.apache.spark.sql.SparkSessionExtensions

object LdsRegistrator {

  def injectLds(extensions: SparkSessionExtensions): Unit =
    LdsRegistry.functions.foreach(ATFunction.register(extensions))

}
