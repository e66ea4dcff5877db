/*
 * Defines the CREATE_POINT_AGG_TILESET-style procedure for H3 input: CREATE_H3_AGG_TILESET, whose
 * SQL an H3AggTilesetSQLGenerator builds.
 */
package com.rallevia.analytics.toolbox.tiler.h3agg

import com.rallevia.analytics.toolbox.stored.procedures.TilerStoredProcedure

class CreateH3AggTileset extends TilerStoredProcedure {
  // Stored procedure name
  override def name: String = "CREATE_H3_AGG_TILESET"

  // Stored Procedure main
  override def sqlText(columns: Seq[String]): String = {
    // The columns argument goes unused; only inputTable, outputTable and options shape the SQL.
    new H3AggTilesetSQLGenerator(inputTable, outputTable, options).tilesetSQL()
  }
}
