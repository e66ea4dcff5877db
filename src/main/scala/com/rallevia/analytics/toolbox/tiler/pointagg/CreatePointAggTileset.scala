/*
 * Defines the CREATE_POINT_AGG_TILESET procedure, whose SQL a PointAggTilesetSQLGenerator builds.
 */
package com.rallevia.analytics.toolbox.tiler.pointagg

import com.rallevia.analytics.toolbox.stored.procedures.TilerStoredProcedure

class CreatePointAggTileset extends TilerStoredProcedure {
  // Stored procedure name
  override def name: String = "CREATE_POINT_AGG_TILESET"

  // Stored Procedure main
  override def sqlText(columns: Seq[String]): String = {
    // The columns argument goes unused; only inputTable, outputTable and options shape the SQL.
    new PointAggTilesetSQLGenerator(inputTable, outputTable, options).tilesetSQL
  }
}
