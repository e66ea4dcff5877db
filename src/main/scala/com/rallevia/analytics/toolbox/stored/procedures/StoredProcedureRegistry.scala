/*
 * Finds the stored procedure an SQL text calls. A fixed list of nine tiler and LDS procedure
 * instances is tested in order with each one's isCalled, and the first match is returned. The
 * instances are built once with the object and shared by every call.
 */
package com.rallevia.analytics.toolbox.stored.procedures

import com.rallevia.analytics.toolbox.lds.createisolines.CreateIsolines
import com.rallevia.analytics.toolbox.lds.createroutes.CreateRoutes
import com.rallevia.analytics.toolbox.lds.createroutingmatrix.CreateRoutingMatrix
import com.rallevia.analytics.toolbox.lds.geocodereversetable.GeocodeReverseTable
import com.rallevia.analytics.toolbox.lds.geocodetable.GeocodeTable
import com.rallevia.analytics.toolbox.tiler.h3agg.CreateH3AggTileset
import com.rallevia.analytics.toolbox.tiler.pointagg.CreatePointAggTileset
import com.rallevia.analytics.toolbox.tiler.quadbinagg.CreateQuadbinAggTileset
import com.rallevia.analytics.toolbox.tiler.vector.CreateVectorTileset

object StoredProcedureFactory {

  /**
   * List order sets the priority when more than one procedure's isCalled accepts the same text.
   */
  private val procedures: Seq[StoredProcedure] = Seq(
    // Tiler
    new CreateVectorTileset(),
    new CreatePointAggTileset(),
    new CreateH3AggTileset(),
    new CreateQuadbinAggTileset(),

    // LDS
    new CreateIsolines(),
    new CreateRoutes(),
    new GeocodeReverseTable(),
    new GeocodeTable(),
    new CreateRoutingMatrix()
  )

  /**
   * Returns None when no procedure matches, so callers must handle a text that is not a known
   * procedure call.
   */
  def createProcedure(sqlText: String): Option[StoredProcedure] = {
    procedures.find(_.isCalled(sqlText))
  }
}
