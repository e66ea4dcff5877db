/*
 * Computes the neighbouring quadbin cell of a given cell in a named direction by calling the
 * Python `quadbin` module through ScalaPy. It is exposed to Spark as a two-argument expression.
 * The direction is matched case-insensitively. Straight directions take one library call and
 * diagonal ones take two, and any other text throws.
 */
package com.rallevia.analytics.toolbox.quadbin.functions

import java.util.Locale

import me.shadaj.scalapy.py

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._

import com.rallevia.analytics.toolbox.ATFunction

/**
 * `inferrableFunction2` adapts `execute` so Spark can use it as an expression over the two input
 * columns.
 */
case class QuadbinSibling(inputExpressions: Seq[Expression]) extends ATFunction(inferrableFunction2(QuadbinSibling.execute)) {

    override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(newChildren)
}

object QuadbinSibling {

    private val baseDirections = Set("up", "down", "left", "right")

    private val diagonalDirections = Set("up-left", "up-right", "down-left", "down-right")

    private def execute(cell: Long, d: String): Long = {
        val quadbinPy = py.module("quadbin")
        // Lower-casing with `Locale.ROOT` keeps matching the same under any default locale, so
        // "UP" matches "up".
        d.toLowerCase(Locale.ROOT) match {
            case part if baseDirections.contains(part) => quadbinPy.cell_sibling(cell, part).as[Long]
            case part if diagonalDirections.contains(part) => {
                // A diagonal sibling is reached in two steps: vertical first, then horizontal
                val verticalSibling: Long = quadbinPy.cell_sibling(cell, part.split("-")(0)).as[Long]
                // For "up-left", index 0 gives "up" and index 1 gives "left", so "left" is applied
                // to the cell one step up.
                quadbinPy.cell_sibling(verticalSibling, part.split("-")(1)).as[Long]
            }
            // Unrecognised text, including an empty string, fails the row rather than returning a
            // cell.
            case part => throw new IllegalArgumentException(s"Invalid direction: $part")
        }
    }
}
