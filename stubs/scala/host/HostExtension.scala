// Stand-in for the host's own SQL (in production a Databricks cluster), which open-source Spark
// lacks and the toolbox's generated SQL calls: st_* functions on WKB/EWKB BINARY (WKT as STRING,
// JTS doing the work), h3_stringtoh3 and h3_boundaryaswkb (h3core), iff, SELECT * EXCEPT (...),
// and a select item that refers to the alias of an earlier generator (EXPLODE(...) AS y, f(y)).
// Listed in spark.sql.extensions before the toolbox; Delta is the default table format (runner).
package host

import com.uber.h3core.H3Core
import org.apache.spark.sql.SparkSessionExtensions
import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.catalyst.analysis.{Resolver, Star, UnresolvedAlias, UnresolvedAttribute, UnresolvedFunction}
import org.apache.spark.sql.catalyst.expressions.{Alias, Expression, ExpressionInfo, Generator, If, LateralColumnAliasReference, NamedExpression, Unevaluable}
import org.apache.spark.sql.catalyst.parser.ParserInterface
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, Project}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.sedona_sql.expressions.{InferrableFunction, InferredExpression}
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._
import org.locationtech.jts.geom.{Coordinate, Geometry, GeometryFactory, Point}
import org.locationtech.jts.io.{WKBReader, WKBWriter, WKTReader}
import org.locationtech.jts.io.geojson.GeoJsonWriter
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier

import com.rallevia.analytics.toolbox.parsers.DelegatingParser

class HostExtension extends (SparkSessionExtensions => Unit) {
  override def apply(extensions: SparkSessionExtensions): Unit = {
    HostFunction.functions.keys.foreach { name =>
      extensions.injectFunction((FunctionIdentifier(name), new ExpressionInfo(classOf[HostFunction].getName, name),
        (arguments: Seq[Expression]) => HostFunction(name, arguments)))
    }
    // The three arguments are read without an arity check. A call with fewer than three fails with
    // IndexOutOfBoundsException instead of a wrong-number-of-arguments error, and extra arguments
    // are ignored.
    extensions.injectFunction((FunctionIdentifier("iff"), new ExpressionInfo(classOf[If].getName, "iff"),
      (arguments: Seq[Expression]) => If(arguments(0), arguments(1), arguments(2))))
    extensions.injectParser((_, parser) => new StarExceptParser(parser))
    extensions.injectResolutionRule(_ => LateralGeneratorAlias)
  }
}

/**
 * Splits a projection whose items refer to a generator's alias: the generator and the items that
 * refer to no alias go below (where Spark turns the generator into a Generate), the rest above.
 */
object LateralGeneratorAlias extends Rule[LogicalPlan] {
  private def lateral(e: Expression) = e.find(_.isInstanceOf[LateralColumnAliasReference]).isDefined

  override def apply(plan: LogicalPlan): LogicalPlan = plan.resolveOperatorsUp {
    case Project(items, child) if child.resolved && items.exists(lateral) &&
        items.exists { case Alias(_: Generator, _) => true case _ => false } =>
      val below = items.filterNot(lateral)
      val above = items.map { item =>
        if (lateral(item)) item.transformUp { case r: LateralColumnAliasReference => r.ne }.asInstanceOf[NamedExpression]
        else item.toAttribute
      }
      Project(above, Project(child.output.filterNot(below.contains) ++ below, child))
  }
}

case class HostFunction(name: String, inputExpressions: Seq[Expression])
  extends InferredExpression(HostFunction.functions(name): _*) {
  override def prettyName: String = name
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression =
    copy(inputExpressions = newChildren)
}

object HostFunction {
  private lazy val h3 = H3Core.newInstance()
  private val factory = new GeometryFactory()

  private def read(wkb: Array[Byte]): Geometry = new WKBReader().read(wkb)
  private def wkb(geometry: Geometry): Array[Byte] = new WKBWriter().write(geometry)
  private def geoJson(geometry: Geometry): String = {
    val writer = new GeoJsonWriter()
    writer.setEncodeCRS(false)
    writer.write(geometry)
  }
  private def h3Boundary(cell: Long): Array[Byte] = {
    val ring = h3.cellToBoundary(cell)
    val coordinates = (0 to ring.size).map(i => new Coordinate(ring.get(i % ring.size).lng, ring.get(i % ring.size).lat))
    wkb(factory.createPolygon(coordinates.toArray))
  }

  val functions: Map[String, Seq[InferrableFunction]] = Map(
    "st_area" -> Seq(inferrableFunction1((g: Array[Byte]) => read(g).getArea)),
    "st_asgeojson" -> Seq(inferrableFunction1((g: Array[Byte]) => geoJson(read(g)))),
    "st_aswkb" -> Seq(inferrableFunction1((g: Array[Byte]) => wkb(read(g)))),
    "st_aswkt" -> Seq(inferrableFunction1((g: Array[Byte]) => read(g).toText)),
    "st_distance" -> Seq(inferrableFunction2((a: Array[Byte], b: Array[Byte]) => read(a).distance(read(b)))),
    "st_geomfromwkb" -> Seq(inferrableFunction1((g: Array[Byte]) => wkb(read(g)))),
    "st_geomfromwkt" -> Seq(inferrableFunction1((wkt: String) => wkb(new WKTReader().read(wkt)))),
    "st_intersects" -> Seq(inferrableFunction2((a: Array[Byte], b: Array[Byte]) => read(a).intersects(read(b)))),
    "st_isempty" -> Seq(inferrableFunction1((g: Array[Byte]) => read(g).isEmpty)),
    "st_length" -> Seq(inferrableFunction1((g: Array[Byte]) => read(g).getLength)),
    "st_point" -> Seq(inferrableFunction2((x: Double, y: Double) => wkb(factory.createPoint(new Coordinate(x, y))))),
    "st_simplify" -> Seq(inferrableFunction2((g: Array[Byte], tolerance: Double) =>
      wkb(DouglasPeuckerSimplifier.simplify(read(g), tolerance)))),
    "st_x" -> Seq(inferrableFunction1((g: Array[Byte]) => read(g).asInstanceOf[Point].getX)),
    "st_y" -> Seq(inferrableFunction1((g: Array[Byte]) => read(g).asInstanceOf[Point].getY)),
    "st_xmax" -> Seq(inferrableFunction1((g: Array[Byte]) => read(g).getEnvelopeInternal.getMaxX)),
    "st_xmin" -> Seq(inferrableFunction1((g: Array[Byte]) => read(g).getEnvelopeInternal.getMinX)),
    "st_ymax" -> Seq(inferrableFunction1((g: Array[Byte]) => read(g).getEnvelopeInternal.getMaxY)),
    "st_ymin" -> Seq(inferrableFunction1((g: Array[Byte]) => read(g).getEnvelopeInternal.getMinY)),
    "h3_stringtoh3" -> Seq(inferrableFunction1((cell: String) => h3.stringToH3(cell))),
    "h3_boundaryaswkb" -> Seq(
      inferrableFunction1((cell: String) => h3Boundary(h3.stringToH3(cell))),
      inferrableFunction1((cell: Long) => h3Boundary(cell)))
  )
}

/** `* EXCEPT (a, b)` in a select list: every input column but those named. */
case class StarExcept(excluded: Seq[String]) extends Star with Unevaluable {
  override def expand(input: LogicalPlan, resolver: Resolver): Seq[NamedExpression] =
    input.output.filterNot(column => excluded.exists(resolver(column.name, _)))
}

/** Reads `* EXCEPT (columns)` as a marker function, then turns the marker into StarExcept. */
class StarExceptParser(delegate: ParserInterface) extends DelegatingParser(delegate) {
  private val Marker = "__host_star_except"
  private val Pattern = "(?i)\\*\\s*EXCEPT\\s*\\(".r

  override def parsePlan(sqlText: String): LogicalPlan =
    // The regex rewrites the raw SQL text, string literals included, so a literal containing "*
    // EXCEPT (" is altered here, which a real SQL parser would never do.
    delegate.parsePlan(Pattern.replaceAllIn(sqlText, Marker + "(")).transformAllExpressions {
      case UnresolvedAlias(UnresolvedFunction(Seq(Marker), columns, _, _, _), _) =>
        // For a qualified name such as t.a the name is "t.a", which matches no output column name,
        // so that column is not excluded.
        StarExcept(columns.map { case column: UnresolvedAttribute => column.name })
    }
}
