/*
 * Runs the LDS SQL functions and CALL_CARTO procedures against local Python servers, each started
 * on a free port with its own command-line flags for provider, quota or job status. A server
 * starts only when its URL is first read, so a test that uses only `sync` starts one process.
 * Table-writing tests build a fresh input through `table`, run the procedure through `call`, then
 * read the changed or created table back and compare points, addresses or metadata JSON. Several
 * tests loop over the sync and async servers with the same assertions, so both request paths must
 * give the same results.
 */
package com.rallevia.analytics.toolbox

import java.io.{BufferedReader, InputStreamReader}
import java.net.ServerSocket

import org.junit.Assert._
import org.junit.Test

import com.rallevia.analytics.toolbox.TestSpark._

/** LDS API stand-ins on 127.0.0.1: `here` (sync paths), `tomtom` (async paths), a small quota, and failing jobs. */
object LdsTest {
  private def start(arguments: String*): String = {
    // Binding port 0 lets the OS pick a free port; the socket is closed at once so the Python
    // server can bind that port itself.
    val port = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
    // The interpreter comes from the scalapy.python system property, else python3, and the script
    // path is relative, so it resolves against the JVM's working directory; stderr is merged into
    // stdout so the readLine below sees either stream.
    val process = new ProcessBuilder((Seq(sys.props.getOrElse("scalapy.python", "python3"), "stubs/lds/lds_server.py",
      "--port", port.toString) ++ arguments): _*).redirectErrorStream(true).start()
    // The child process is destroyed when the JVM exits, since nothing else stops it.
    sys.addShutdownHook(process.destroy())
    // Blocks until the process writes its first line of output, so the URL is handed out only
    // after the server has started writing.
    new BufferedReader(new InputStreamReader(process.getInputStream)).readLine()
    s"http://127.0.0.1:$port"
  }

  /**
   * Each lazy val starts its server the first time it is read and reuses that URL for the rest of
   * the JVM.
   */
  lazy val sync: String = start()
  lazy val async: String = start("--provider", "geocoding=tomtom", "--provider", "routing=tomtom")
  lazy val small: String = start("--quota", "2", "--provider", "geocoding=mapbox")
  lazy val failing: String = start("--provider", "geocoding=tomtom", "--provider", "routing=tomtom", "--job-status", "failed")

  /**
   * Read and incremented only inside the synchronized block of `table`, so concurrent callers
   * still get distinct names lds_1, lds_2 and so on.
   */
  private var count = 0
  /** A fresh table of the given rows, three-part named. */
  def table(sql: String): String = synchronized {
    count += 1
    val name = s"spark_catalog.default.lds_$count"
    spark.sql(s"CREATE TABLE $name AS $sql")
    name
  }

  /**
   * Ids 1 and 4 share an address and id 5 has a null one, so a table built from this has four
   * non-null addresses but only three unique ones.
   */
  val Addresses = "SELECT * FROM VALUES (1, 'Gran Via 1, Madrid'), (2, 'Rambla 2, Barcelona'), (3, 'Colon 3, Valencia'), (4, 'Gran Via 1, Madrid'), (5, CAST(NULL AS STRING)) AS t(id, address)"
  val Spots = "SELECT id, ST_POINT(lon, lat) AS geom FROM VALUES (1, -3.7038, 40.4168), (2, 2.1734, 41.3851), (3, -0.3763, 39.4699) AS t(id, lon, lat)"

  /** Runs the call, checking its printed summary, and that it leaves no temporary table. */
  def call(procedure: String, arguments: String, summary: String): Unit = {
    val out = new java.io.ByteArrayOutputStream()
    // Console.withOut redirects only Scala Console output, and only while the block runs; the
    // summary checked below must be printed through it.
    Console.withOut(out) {
      assertEquals("Analytics Toolbox Operation Successful", row(s"CALL_CARTO p.carto.$procedure($arguments);").getString(0))
    }
    assertTrue(out.toString, out.toString.contains(summary))
    // Column 1 of SHOW TABLES is the table name; any name containing carto_tmp left in the default
    // schema fails the call.
    assertTrue(spark.sql("SHOW TABLES IN spark_catalog.default").collect().forall(!_.getString(1).contains("carto_tmp")))
  }
}

class LdsTest {
  import LdsTest._

  @Test def quotaInfo(): Unit = {
    // The result is a JSON array with one object per service, in the order geocoding, isolines,
    // routing.
    val stats = ujson.read(row(s"SELECT GET_LDS_QUOTA_INFO('$sync', 'lds-token')").getString(0)).arr
    assertEquals(Seq("geocoding", "isolines", "routing"), stats.map(_("service").str))
    assertTrue(stats.forall(s => s("provider").str == "here" && s("monthly_quota").num == 100000))
    assertFails("SELECT GET_LDS_QUOTA_INFO('not a url', 'lds-token')", "Error 400: Invalid API URL")
    // Both a blank token and any token other than lds-token are rejected with 401.
    assertFails(s"SELECT GET_LDS_QUOTA_INFO('$sync', ' ')", "Error 401: Invalid token")
    assertFails(s"SELECT GET_LDS_QUOTA_INFO('$sync', 'other-token')", "Error 401: Invalid token")
  }

  @Test def geocode(): Unit = {
    // The second call differs from the first only in surrounding spaces, letter case, country and
    // a language option, and must return the same point; the third uses another address.
    val r = row(s"""SELECT ST_X(GEOCODE('$sync', 'lds-token', 'Gran Via 1, Madrid', 'ES', '')),
      ST_ASWKT(GEOCODE('$sync', 'lds-token', ' Gran Via 1, madrid ', '', '{"language": "es"}')),
      ST_ASWKT(GEOCODE('$sync', 'lds-token', 'Rambla 2', '', '{}'))""")
    assertEquals(-172.098349, r.getDouble(0), 1e-9)
    assertEquals("POINT (-172.098349 66.618327)", r.getString(1))
    assertNotEquals(r.getString(1), r.getString(2))
  }

  @Test def geocodeReverse(): Unit = {
    val point = "ST_POINT(2.1734, 41.3851)"
    // The sync, async and small servers must all give the same text: latitude then longitude to
    // five decimals, followed by Street.
    assertEquals("41.38510 2.17340 Street", row(s"SELECT GEOCODE_REVERSE('$sync', 'lds-token', $point, '', '')").getString(0))
    assertEquals("41.38510 2.17340 Street", row(s"SELECT GEOCODE_REVERSE('$async', 'lds-token', $point, '', '')").getString(0))
    assertEquals("41.38510 2.17340 Street", row(s"SELECT GEOCODE_REVERSE('$small', 'lds-token', $point, 'es', '{}')").getString(0))
  }

  @Test def isoline(): Unit = {
    val r = row(s"""SELECT ST_AREA(ISOLINE('$sync', 'lds-token', ST_POINT(-3.7038, 40.4168), 'car', 300, 'time', '')),
      ST_INTERSECTS(ISOLINE('$sync', 'lds-token', ST_POINT(-3.7038, 40.4168), 'walk', 100, 'distance', ''), ST_POINT(-3.7038, 40.4168)),
      ST_XMAX(ISOLINE('$sync', 'lds-token', ST_POINT(0, 0), 'walk', 11132, 'distance', ''))""")
    assertTrue(r.getDouble(0) > 0.005)
    assertTrue(r.getBoolean(1))
    // 11132 m east of (0, 0) is about 0.1 degree of longitude at the equator, where one degree
    // spans about 111,320 m, so the walk isoline's eastern edge is checked at x = 0.1.
    assertEquals(0.1, r.getDouble(2), 1e-9)
  }

  @Test def geocodeTableSyncAsyncAndForced(): Unit = {
    // The async pass sets carto_batch_size 2, so its three unique addresses go out as a batch of
    // two and a batch of one.
    for ((api, options) <- Seq(sync -> "", async -> """{"carto_batch_size": 2}""")) {
      // Id 6 repeats an address but already has a geometry, and id 5 has a null address, so only
      // ids 1 to 4 are processed: 4 rows, 3 unique addresses because ids 1 and 4 match.
      val input = table(s"SELECT *, IF(id = 6, ST_POINT(1, 2), NULL) AS geom FROM ($Addresses UNION ALL SELECT 6, 'Rambla 2, Barcelona')")
      call("GEOCODE_TABLE", s"'$api', 'lds-token', '$input', 'address', '', '', '$options'",
        s"4 rows processed, 3 unique addresses processed, 4 rows successfully geocoded in table '`spark_catalog`.`default`")
      val rows = spark.sql(s"SELECT id, ST_ASWKT(geom), carto_geocode_metadata FROM $input ORDER BY id").collect()
      // Rows are ordered by id: index 0 is id 1, index 3 is id 4 with the same address, index 4 is
      // the null address and index 5 is id 6, whose POINT (1 2) must survive.
      assertEquals("POINT (-172.098349 66.618327)", rows(0).getString(1))
      assertEquals(rows(0).getString(1), rows(3).getString(1))
      assertEquals("Rambla 2, Barcelona", ujson.read(rows(1).getString(2))("formattedAddress").str)
      assertTrue(rows(4).isNullAt(1))
      assertEquals("POINT (1 2)", rows(5).getString(1))
    }
    // This row already has a geometry, so the point is replaced only because carto_force_geocode
    // is true.
    val input = table("SELECT 'Gran Via 1, Madrid' AS address, ST_POINT(0, 0) AS geom")
    call("GEOCODE_TABLE", s"""'$sync', 'lds-token', '$input', 'address', 'geom', 'ES', '{"carto_force_geocode": true}'""",
      "1 rows processed, 1 unique addresses processed, 1 rows successfully geocoded")
    assertEquals("POINT (-172.098349 66.618327)", row(s"SELECT ST_ASWKT(geom) FROM $input").getString(0))
  }

  @Test def geocodeTableFailures(): Unit = {
    val input = table(Addresses)
    // The small server's quota is 2, but the three unique addresses need 3.
    assertFails(s"CALL_CARTO p.carto.GEOCODE_TABLE('$small', 'lds-token', '$input', 'address', '', '', '');",
      "Error 429: Quota exceeded for the geocoding service: 3 required, 2 available")
    // The batch size may not exceed the provider rate; both are passed as carto_ options.
    assertFails(s"""CALL_CARTO p.carto.GEOCODE_TABLE('$sync', 'lds-token', '$input', 'address', '', '', '{"carto_batch_size": 3000, "carto_provider_rate": 2000}');""",
      "Batch size 3000 cannot be greater than the rate 2000 for provider here")
    assertFails(s"CALL_CARTO p.carto.GEOCODE_TABLE('$sync', 'lds-token', 'default.addresses', 'address', '', '', '');",
      "input_table must be in format: catalog.schema.table")
    assertFails(s"CALL_CARTO p.carto.GEOCODE_TABLE('$sync', 'lds-token', '$input', 'street', '', '', '');", "Column street does not exist")
  }

  @Test def geocodeReverseTable(): Unit = {
    // Id 4 already has the address Kept, so only the three null addresses are filled and the
    // summary counts 3 rows.
    val input = table(s"SELECT *, IF(id = 4, 'Kept', NULL) AS address FROM ($Spots UNION ALL SELECT 4, ST_POINT(2.1734, 41.3851))")
    call("GEOCODE_REVERSE_TABLE", s"""'$async', 'lds-token', '$input', 'geom', 'address', '', '{"carto_batch_size": 2}'""", "3 rows updated in table")
    assertEquals(Seq("40.41680 -3.70380 Street", "41.38510 2.17340 Street", "39.46990 -0.37630 Street", "Kept"),
      spark.sql(s"SELECT address FROM $input ORDER BY id").collect().map(_.getString(0)).toSeq)
  }

  @Test def createIsolines(): Unit = {
    val input = table(Spots)
    call("CREATE_ISOLINES", s"'$sync', 'lds-token', '$input', '${input}_iso', 'geom', 'car', 300, 'time', ''",
      s"3 isolines added in table `spark_catalog`.`default`")
    assertEquals(Seq("id", "carto_isoline_metadata", "geom"), spark.table(s"${input}_iso").columns.toSeq)
    // The input can be a query rather than a table name; ids 1 and 2 pass the filter, and
    // carto_keep_orig_geom adds orig_geom with each source point, which must lie inside its
    // isoline.
    call("CREATE_ISOLINES", s"""'$sync', 'lds-token', 'SELECT * FROM $input WHERE id < 3', '${input}_kept', 'geom', 'walk', 500, 'distance', '{"carto_keep_orig_geom": true}'""",
      "2 isolines added")
    val kept = spark.sql(s"SELECT ST_ASWKT(orig_geom), ST_INTERSECTS(geom, orig_geom) FROM ${input}_kept ORDER BY id").collect()
    assertEquals(Seq("POINT (-3.7038 40.4168)", "POINT (2.1734 41.3851)"), kept.map(_.getString(0)).toSeq)
    assertTrue(kept.forall(_.getBoolean(1)))
    // Reusing the _iso name from the first call fails because that table now exists.
    assertFails(s"CALL_CARTO p.carto.CREATE_ISOLINES('$sync', 'lds-token', '$input', '${input}_iso', 'geom', 'car', 300, 'time', '');",
      "The output table to store the table already exists")
  }

  @Test def createRoutesSyncAndAsyncWithWaypoints(): Unit = {
    for ((api, options) <- Seq(sync -> "", async -> """{"carto_batch_size": 2}""")) {
      val input = table(Spots)
      // The Scala escape leaves \' in the SQL, and the argument splitter turns it back into a
      // quote inside the quoted query; only id 3 gets a waypoint.
      val query = s"SELECT id, ST_POINT(-3.7038, 40.4168) AS origin, geom AS destination, IF(id = 3, \\'-1.13,37.99\\', NULL) AS waypoints FROM $input"
      call("CREATE_ROUTES", s"'$api', 'lds-token', '$query', '${input}_routes', 'route', 'car', '$options'",
        "3 routes added in table")
      val routes = spark.sql(s"SELECT ST_ASWKT(route), carto_routing_metadata FROM ${input}_routes ORDER BY id").collect()
      // Route 3 runs from the fixed origin through the waypoint -1.13,37.99 to id 3's point, so
      // its LINESTRING has exactly those three points.
      assertEquals("LINESTRING (-3.7038 40.4168, -1.13 37.99, -0.3763 39.4699)", routes(2).getString(0))
      assertEquals(Set("distance", "duration"), ujson.read(routes(1).getString(1)).obj.keySet)
    }
  }

  @Test def createRoutingMatrixSyncAndAsync(): Unit = {
    for ((api, options) <- Seq(sync -> "", async -> """{"carto_origins_batch_size": 2, "carto_destinations_batch_size": 2}""")) {
      val input = table(Spots)
      // An empty summary always matches, so only the table contents are checked.
      call("CREATE_ROUTING_MATRIX", s"'$api', 'lds-token', '$input', 'geom', '$input', 'geom', '${input}_matrix', 'car', '$options'",
        "")
      val cells = spark.sql(s"SELECT ST_X(origin_geom), ST_X(destination_geom), route_distance FROM ${input}_matrix").collect()
      // Three origins by three destinations give 9 cells.
      assertEquals(9, cells.length)
      // Only id 1 has x below -3 and only id 2 has x above 2, so exactly one cell is selected.
      assertEquals(Seq(505444), cells.filter(r => r.getDouble(0) < -3 && r.getDouble(1) > 2).map(_.getInt(2)).toSeq)
      assertTrue(cells.filter(r => r.getDouble(0) == r.getDouble(1)).forall(_.getInt(2) == 0))
    }
  }

  /**
   * The 120-second timeout makes a call that keeps polling a failed job fail the test instead of
   * hanging it.
   */
  @Test(timeout = 120000) def failedJobsFail(): Unit = {
    val input = table(Spots)
    // The nested table(Addresses) creates a second, fresh table just for this call.
    assertFails(s"CALL_CARTO p.carto.GEOCODE_TABLE('$failing', 'lds-token', '${table(Addresses)}', 'address', '', '', '');",
      "Error 500: Geocoding job")
    assertFails(s"CALL_CARTO p.carto.CREATE_ROUTES('$failing', 'lds-token', 'SELECT id, geom AS origin, geom AS destination FROM $input', '${input}_routes', 'route', 'car', '');",
      "ended with status failed")
    assertFails(s"CALL_CARTO p.carto.CREATE_ROUTING_MATRIX('$failing', 'lds-token', '$input', 'geom', '$input', 'geom', '${input}_matrix', 'car', '');",
      "ended with status failed")
  }
}
