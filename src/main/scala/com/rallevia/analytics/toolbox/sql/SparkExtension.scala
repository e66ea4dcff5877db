/*
 * Plugs the toolbox into Spark's session extension hook. It adds a spatial join planner strategy,
 * stacks three parsers over the SQL parser, and passes the same extensions builder to every
 * function registrator so each can inject its functions.
 */
package com.rallevia.analytics.toolbox.sql

import com.rallevia.analytics.toolbox.h3.H3Registrator
import com.rallevia.analytics.toolbox.lds.{LdsRegistrator, LdsUtilRegistrator}
import com.rallevia.analytics.toolbox.parsers.{ATParser, GeneratedQueryParser, SedonaParser}
import com.rallevia.analytics.toolbox.quadbin.QuadbinRegistrator
import com.rallevia.analytics.toolbox.sedona.SedonaRegistrator
import com.rallevia.analytics.toolbox.st.ST_Registrator
import com.rallevia.analytics.toolbox.statistics.StatisticsRegistrator
import com.rallevia.analytics.toolbox.tiler.TilerRegistrator
import com.rallevia.analytics.toolbox.util.UtilRegistrator
import org.apache.spark.sql.SparkSessionExtensions
import org.apache.spark.sql.sedona_sql.strategy.join.JoinQueryDetector

class SparkExtension extends (SparkSessionExtensions => Unit) {

  override def apply(extensions: SparkSessionExtensions): Unit = {
    // This builder runs per session, setting the flag in that session's conf before it returns the
    // join strategy.
    extensions.injectPlannerStrategy(session => {
      session.conf.set("spark.databricks.geo.st.enabled", "true")
      new JoinQueryDetector(session)
    })

    // Each parser wraps the previous one, so GeneratedQueryParser is the outermost and the
    // session's own parser is the innermost.
    extensions.injectParser((session, parser) => {
      val sedonaParser = SedonaParser(parser, session)
      val atParser = ATParser(sedonaParser, session)
      GeneratedQueryParser(atParser, session)
    })

    SedonaRegistrator.injectSedona(extensions)
    QuadbinRegistrator.injectQuadbin(extensions)
    H3Registrator.injectH3(extensions)
    LdsRegistrator.injectLds(extensions)
    LdsUtilRegistrator.injectLdsUtil(extensions)
    ST_Registrator.injectST(extensions)
    StatisticsRegistrator.injectStatistics(extensions)
    TilerRegistrator.injectTiler(extensions)
    UtilRegistrator.injectUtil(extensions)
  }
}
