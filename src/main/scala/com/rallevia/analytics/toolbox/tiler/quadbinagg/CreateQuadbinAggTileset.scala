/*
 * Registers the CREATE_QUADBIN_AGG_TILESET stored procedure, whose SQL text is built by a quadbin
 * aggregation tileset generator.
 */
package com.rallevia.analytics.toolbox.tiler.quadbinagg

import com.rallevia.analytics.toolbox.stored.procedures.TilerStoredProcedure

/**
  * Stored Procedure to create a quadbin aggregation tileset
  */
class CreateQuadbinAggTileset extends TilerStoredProcedure {

  override def name: String = "CREATE_QUADBIN_AGG_TILESET"

  override def sqlText(columns: Seq[String]): String = new QuadbinAggTilesetSQLGenerator(
    inputTable,
    outputTable,
    options
  ).tilesetSQL
}
