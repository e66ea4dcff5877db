package com.rallevia.analytics.toolbox.h3

import org.apache.spark.sql.SparkSessionExtensions
import com.rallevia.analytics.toolbox.ATFunction

object H3Registrator {
  def injectH3(extensions: SparkSessionExtensions): Unit = {
    // Registers every entry of H3Registry.functions with the session extensions.
    H3Registry.functions.foreach { f => ATFunction.register(extensions, f) }
  }
}
