/*
 * Registers the CREATE_VECTOR_TILESET stored procedure, whose SQL comes from a vector tileset
 * generator given the inherited tables and options plus the column list.
 */
package com.rallevia.analytics.toolbox.tiler.vector

import com.rallevia.analytics.toolbox.stored.procedures.TilerStoredProcedure

/**
  * Stored Procedure to create a vector tileset
  */
class CreateVectorTileset extends TilerStoredProcedure {

  override def name: String = "CREATE_VECTOR_TILESET"

  override def sqlText(columns: Seq[String]): String = new VectorTilesetSQLGenerator(
    inputTable,
    outputTable,
    options,
    columns
  ).tilesetSQL
}
