/*
 * Rewrites a JSON document so that each layer under "tilestats" → "layers" carries one
 * "attributes" array: the "num_attributes" entries followed by the "str_attributes" entries, with
 * both source keys removed. The result is serialized back to a string. The case class passes
 * execute to ATFunction and rebuilds itself with new child expressions.
 */
package com.rallevia.analytics.toolbox.util.functions

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._

import com.rallevia.analytics.toolbox.ATFunction

object JSON_Merge_Attrs {
  // Merges each tilestats layer's "num_attributes" and "str_attributes" into a single "attributes" list
  def execute(json: String): String = {
    // A missing key, or a value of the wrong JSON type, at any level throws instead of producing
    // output.
    val jsonMap = ujson.read(json).obj
    val tilestats = jsonMap("tilestats").obj
    val layers = tilestats("layers").arr
    val newLayers = layers.map(layer => {
      val layerObj = layer.obj
      val numAttrs = layerObj("num_attributes").arr
      val strAttrs = layerObj("str_attributes").arr
      // Numeric entries come first, so [n1] ++ [s1, s2] gives [n1, s1, s2].
      val attrs = numAttrs ++ strAttrs
      layerObj.remove("num_attributes")
      layerObj.remove("str_attributes")
      layerObj.update("attributes", attrs)
      layerObj
    })
    tilestats.update("layers", newLayers)
    jsonMap.update("tilestats", tilestats)
    ujson.write(jsonMap)
  }
}

case class JSON_Merge_Attrs(inputExpressions: Seq[Expression]) extends ATFunction(JSON_Merge_Attrs.execute _) {
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(inputExpressions = newChildren)
}
