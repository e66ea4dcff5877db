/*
 * Lists the quadbin SQL functions as Sedona catalog descriptions, each built by ATFunction's
 * function helper from an expression class, and QuadbinRegistrator walks this list to register
 * them.
 */
package com.rallevia.analytics.toolbox.quadbin

import org.apache.sedona.sql.UDF.Catalog
import com.rallevia.analytics.toolbox.ATFunction._
import com.rallevia.analytics.toolbox.quadbin.functions._

object QuadbinRegistry {
  /**
   * A new quadbin expression class needs an entry here, otherwise the registrator never registers
   * it.
   */
  val functions: Seq[Catalog.FunctionDescription] = Seq(
    function[QuadbinBBOX](),
    function[QuadbinBoundary](),
    function[QuadbinCenter](),
    function[QuadbinDistance](),
    function[QuadbinFromGeogPoint](),
    function[QuadbinFromLongLat](),
    function[QuadbinFromZXY](),
    function[QuadbinIsValid](),
    function[QuadbinKRing](),
    function[QuadbinPolyfill](),
    function[QuadbinResolution](),
    function[QuadbinSibling](),
    function[QuadbinToChildren](),
    function[QuadbinToParent](),
    function[QuadbinToZXY](),
    function[QuadbinKRing_Distances](),
  )
}
