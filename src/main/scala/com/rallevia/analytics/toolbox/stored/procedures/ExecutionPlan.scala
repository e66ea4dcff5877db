/*
 * Bundles a stored procedure with its input table, output table and JSON options.
 */
package com.rallevia.analytics.toolbox.stored.procedures

import ujson.Value

case class ExecutionPlan(procedure: StoredProcedure, inputTable: String, outputTable: String, options: Value)
