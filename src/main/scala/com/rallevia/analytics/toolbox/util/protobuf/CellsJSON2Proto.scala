/*
 * Converts a JSON array of cells into a protobuf Tile under the Quadbin or H3 scheme. Each element
 * becomes a Cell through parseCell, paired by position with an exact integral id that exactIds
 * reads from the raw text. The cells then fill three outputs: their ids as 64-bit indices, numeric
 * properties gathered into one value list per key, and the remaining properties as one key/value
 * list per cell in cell order.
 */
package com.rallevia.analytics.toolbox.util.protobuf

import java.util.Locale

import scala.collection.JavaConverters._

import carto.CartoSpatialTile.Cells
import carto.CartoSpatialTile.IndexScheme
import carto.CartoSpatialTile.Ints
import carto.CartoSpatialTile.KeyValueObject
import carto.CartoSpatialTile.NumericProp
import carto.CartoSpatialTile.Properties
import carto.CartoSpatialTile.Tile
import ujson.Num
import ujson.Str
import ujson.Value

object CellsJSON2Proto {

  def parseCellsJSON(json: String, scheme: String): Tile = {
    val jsonObj = ujson.read(json)
    // Both sides walk the same top-level array, so zip pairs each cell with its own exact id.
    val cells: Seq[Cell] = jsonObj.arr.zip(exactIds(json)).map((parseCell _).tupled)

    // Locale.ROOT keeps lowercasing independent of the default locale, so "H3" or "QUADBIN" match
    // under any locale.
    val schemeConst = scheme.toLowerCase(Locale.ROOT) match {
      case "quadbin" => IndexScheme.Quadbin
      case "h3" => IndexScheme.H3
      case _ => throw new IllegalArgumentException(s"Invalid scheme: $scheme")
    }

    val indices = getIndicesBuilder(cells)
    val numericProps = getNumericProps(cells)
    val nonNumericProps = getNonNumericProps(cells)

    Tile
      .newBuilder()
      .setScheme(schemeConst)
      .setCells(
        Cells
          .newBuilder()
          .setIndices(indices)
          .putAllNumericProps(numericProps)
          .addAllProperties(nonNumericProps)
      )
      .build()
  }

  private case class Cell(
                           id: Either[String, Long],
                           numericProperties: scala.collection.mutable.Map[String, Double],
                           properties: scala.collection.mutable.Map[String, String]
                         )

  private def getIndicesBuilder(cells: Seq[Cell]): Ints.Builder = {
    Ints
      .newBuilder()
      .addAllValue(cells.map(_.id).map(id => parseLong(id)).map(x => x: java.lang.Long).asJava)
  }

  /**
   * Groups values by key and keeps cell order, but a cell without a key adds nothing, so the lists
   * need not line up with the indices: cells {a:1} and {a:2,b:5} give a=[1,2] and b=[5].
   */
  private def getNumericProps(cells: Seq[Cell]): java.util.Map[String, NumericProp] = {
    cells
      .flatMap(_.numericProperties.mapValues(x => x: java.lang.Double).toSeq)
      .groupBy { case (feature, _) => feature }
      .mapValues(_.map { case (_, value) => value }.asJava)
      .mapValues(v => NumericProp.newBuilder().addAllValue(v).build())
      .asJava
  }

  private def getNonNumericProps(cells: Seq[Cell]): java.util.List[Properties] = {
    cells
      .map(props =>
        Properties
          .newBuilder()
          .addAllData(
            props.properties
              .map {
                case (k, v) =>
                  KeyValueObject.newBuilder().setKey(k).setValue(v).build
              }
              .asJava
          )
          .build()
      )
      .asJava
  }

  // String ids are hexadecimal
  private def parseLong(id: Either[String, Long]): Long = id match {
    // Hex digits, e.g. "8a" gives 138.
    case Left(str) => java.lang.Long.parseLong(str, 16)
    case Right(num) => num
  }

  /**
   * The integral numeric ids of the cells, read from their JSON text: ujson's Double keeps only
   * 53 bits, which would change 64-bit cell indices. None for any other id.
   */
  private def exactIds(json: String): Seq[Option[Long]] = {
    import ujson.IndexedValue.{Arr, Num, Obj}
    // IndexedValue keeps each number's source text; -1, -1 means no fraction or exponent, so 12
    // matches while 12.0 or 1e3 give None.
    ujson.Readable.fromString(json).transform(ujson.IndexedValue.Builder) match {
      case Arr(_, cells @ _*) => cells.map {
        case Obj(_, fields @ _*) =>
          val byKey = fields.map { case (key, value) => key.toString -> value }.toMap
          // Prefers "id" over "ID", the same order parseCell uses.
          byKey.get("id").orElse(byKey.get("ID")).collect { case Num(_, text, -1, -1) => text.toString.toLong }
        case _ => None
      }
      case _ => Nil
    }
  }

  private def parseCell(cell: Value, exactId: Option[Long]): Cell = {
    val id = if (cell.obj.contains("id")) cell("id") else cell("ID")
    val eitherID: Either[String, Long] = id match {
      // Any non-string id must be a number, or num throws; the exact id wins over the rounded
      // Double.
      case _: Str => Left(id.str)
      case _: Value => Right(exactId.getOrElse(id.num.toLong))
    }
    val allProperties = if (cell.obj.contains("properties")) cell("properties") else cell("PROPERTIES")
    // Only JSON numbers count as numeric; booleans and strings land in properties below.
    val numericProperties = allProperties.obj
      .filter { case (_, v) => v.isInstanceOf[Num] }
      .map {
        case (k, v) => k -> v.num
      }
    val properties = allProperties.obj
      .filter { case (_, v) => !v.isInstanceOf[Num] && v != ujson.Null }
      .map {
        // Strings keep their raw text without JSON quotes. Null values are left out, as absent keys.
        case (k, v) => k -> v.value.toString
      }

    Cell(eitherID, numericProperties, properties)
  }
}
