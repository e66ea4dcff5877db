/*
 * Lists the ST SQL functions that ST_Registrator registers with the session.
 */
package com.rallevia.analytics.toolbox.st

import org.apache.sedona.sql.UDF.Catalog
import com.rallevia.analytics.toolbox.ATFunction._

object ST_Registry {
  val functions: Seq[Catalog.FunctionDescription] = Seq(
    function[ST_NumVertices]()
  )
}
