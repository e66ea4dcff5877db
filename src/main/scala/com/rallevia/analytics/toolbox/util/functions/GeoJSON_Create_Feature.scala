/*
 * Wraps a GeoJSON geometry string and a JSON properties string into a serialized GeoJSON Feature
 * with a numeric id, as a Spark expression whose arguments ATFunction passes to execute.
 * Lower-case geometry type names are first rewritten to GeoJSON's capitalized forms.
 */
package com.rallevia.analytics.toolbox.util.functions

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._
import ujson.{Obj, Str}

import com.rallevia.analytics.toolbox.ATFunction

/**
 * Produces valid GeoJSON Feature with a geometry and feature Id.
 *
 * Returns STRING (Valid GeoJSON)
 *
 * Example:
 * GeoJSON_Create_Feature(id, geomString, "{}")
 */
case class GeoJSON_Create_Feature(inputExpressions: Seq[Expression])
    extends ATFunction(GeoJSON_Create_Feature.execute _) {

  // format: off
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = copy(inputExpressions = newChildren)
  // format: on
}

object GeoJSON_Create_Feature {

  private def execute(id: Long, geometry: String, properties: String): String = {
    val gj = ujson.read(geometry)
    val props = ujson.read(properties)

    // The multi- names are replaced before their single forms, because replacing "point" first
    // would turn "multipoint" into "multiPoint"; a missing or non-string type throws.
    gj("type") =
      Str(gj("type").str.replace("multipoint", "MultiPoint").replace("multilinestring", "MultiLineString")
        .replace("multipolygon", "MultiPolygon").replace("point", "Point").replace("linestring", "LineString").replace("polygon", "Polygon"))

    val json = Obj(
      "type" -> "Feature",
      "id" -> id,
      "geometry" -> gj,
      "properties" -> props
    )

    ujson.write(json)
  }
}
