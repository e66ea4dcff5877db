/*
 * Registers each function listed in UtilRegistry with the given Spark session extensions.
 */
package com.rallevia.analytics.toolbox.util

import org.apache.spark.sql.SparkSessionExtensions

import com.rallevia.analytics.toolbox.ATFunction._

object UtilRegistrator {
  def injectUtil(extensions: SparkSessionExtensions): Unit = {
    UtilRegistry.functions.foreach { register(extensions) }
  }
}
