package com.rallevia.analytics.toolbox.statistics

import org.apache.spark.sql.SparkSessionExtensions
import com.rallevia.analytics.toolbox.ATFunction

object StatisticsRegistrator {
  def injectStatistics(extensions: SparkSessionExtensions): Unit = {
    // Registers every entry of StatisticsRegistry.functions with the session extensions.
    StatisticsRegistry.functions.foreach { f => ATFunction.register(extensions, f) }
  }
}
