/*
 * Checks two parsers directly: ATExecute's argument splitting and procedure lookup, and how
 * LdsUtils splits options.
 */
package com.rallevia.analytics.toolbox

import org.junit.Assert._
import org.junit.Test

import com.rallevia.analytics.toolbox.lds.LdsUtils

class RulesTest {

  @Test def atExecuteSplitsCallArguments(): Unit = {
    assertArrayEquals(
      Array[AnyRef]("a, b", "it's", "{\"k\": \"v,w\"}", "12", "-3.5", ""),
      ATExecute.arguments("""'a, b', 'it\'s' , '{"k": "v,w"}', 12,-3.5, ''""").asInstanceOf[Array[AnyRef]])
    assertEquals(0, ATExecute.arguments("  ").length)
    assertThrows(classOf[IllegalArgumentException], () => ATExecute.sql("CALL_CARTO p.carto.NO_SUCH_PROCEDURE('a');", null))
  }

  @Test def extractCartoOptionsSplitsPrefixedOptions(): Unit = {
    val (carto, provider) = LdsUtils.extractCartoOptions(
      ujson.read("""{"carto_batch_size": 10, "carto_force_geocode": true, "language": "es", "cartography": 1}"""))
    assertEquals(Map("batch_size" -> ujson.Num(10), "force_geocode" -> ujson.True), carto)
    // cartography starts with carto but not carto_, so it stays a provider option.
    assertEquals(Map("language" -> ujson.Str("es"), "cartography" -> ujson.Num(1)), provider)
  }
}
