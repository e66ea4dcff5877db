/*
 * Lists the statistics SQL functions that StatisticsRegistrator registers with the session
 * extensions.
 */
package com.rallevia.analytics.toolbox.statistics

import org.apache.sedona.sql.UDF.Catalog
import com.rallevia.analytics.toolbox.ATFunction._

object StatisticsRegistry {
  val functions: Seq[Catalog.FunctionDescription] = Seq(
    function[KERNEL_WEIGHT]()
  )
}
