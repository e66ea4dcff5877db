/*
 * Lists the H3 SQL functions, each described by ATFunction.function for registration.
 */
package com.rallevia.analytics.toolbox.h3

import org.apache.sedona.sql.UDF.Catalog
import com.rallevia.analytics.toolbox.ATFunction._

object H3Registry {
  val functions: Seq[Catalog.FunctionDescription] = Seq(
    function[H3_TOH3INTPARENT](),
    function[H3_BBOX]()
  )
}
