package com.rallevia.analytics.toolbox.tiler

import org.apache.spark.sql.SparkSessionExtensions
import com.rallevia.analytics.toolbox.ATFunction

/**
 * Utility class to register the Tiler SQL functions
 */
object TilerRegistrator {

  def injectTiler(extensions: SparkSessionExtensions): Unit = {
    TilerRegistry.functions.foreach(ATFunction.register(extensions, _))
  }

}
