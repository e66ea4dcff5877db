/*
 * Lists catalog descriptions for four functions, each built by ATFunction.function from its class,
 * which LdsRegistrator registers in listed order.
 */
package com.rallevia.analytics.toolbox.lds

import com.rallevia.analytics.toolbox.ATFunction
import org.apache.sedona.sql.UDF.Catalog

object LdsRegistry {

  val functions: Seq[Catalog.FunctionDescription] = Seq(
    ATFunction.function[GET_LDS_QUOTA_INFO](),
    ATFunction.function[GEOCODE](),
    ATFunction.function[GEOCODE_REVERSE](),
    ATFunction.function[ISOLINE]()
  )

}
