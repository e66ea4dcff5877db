package com.rallevia.analytics.toolbox.st

import org.apache.spark.sql.SparkSessionExtensions
import com.rallevia.analytics.toolbox.ATFunction

object ST_Registrator {
  def injectST(extensions: SparkSessionExtensions): Unit = {
    // Registers every entry of ST_Registry.functions with the session extensions.
    ST_Registry.functions.foreach { f => ATFunction.register(extensions, f) }
  }
}
