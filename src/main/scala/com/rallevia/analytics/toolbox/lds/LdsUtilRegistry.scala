/*
 * Holds a single catalog description, built by ATFunction.function for
 * SANITIZE_GEOCODING_ADDRESS_STRING, which LdsUtilRegistrator registers with session extensions.
 */
package com.rallevia.analytics.toolbox.lds

import com.rallevia.analytics.toolbox.ATFunction
import com.rallevia.analytics.toolbox.util.functions.SANITIZE_GEOCODING_ADDRESS_STRING
import org.apache.sedona.sql.UDF.Catalog

object LdsUtilRegistry {

  val functions: Seq[Catalog.FunctionDescription] = Seq(
    ATFunction.function[SANITIZE_GEOCODING_ADDRESS_STRING]()
  )

}
