/*
 * Hooks Apache Sedona into Spark session extensions. It adds a planner strategy for spatial joins,
 * an optimizer rule that pushes spatial filters into GeoParquet scans, and every Sedona catalog
 * function under a "sedona_" prefix. Aggregate UDAF registration and a session config change run
 * as side effects inside the planner-strategy builder, so they happen when Spark builds that
 * strategy for a session, not when `injectSedona` is called.
 */
package com.rallevia.analytics.toolbox.sedona

import scala.util.Try
import org.apache.spark.sql.{SparkSession, SparkSessionExtensions, functions}
import org.apache.sedona.sql.UDT.UdtRegistrator
import org.apache.sedona.sql.UDF.Catalog
import org.apache.spark.sql.sedona_sql.strategy.join.JoinQueryDetector
import org.apache.spark.sql.sedona_sql.optimization.SpatialFilterPushDownForGeoParquet

/** A class to register Apache Sedona User Defined Types, User Defined Functions and optimizations */
object SedonaRegistrator {

    /** Register Apache Sedona UDTs, UDFs and strategies
     *
     * @param extensions Existing Spark SQL extensions
     */
    def injectSedona(extensions: SparkSessionExtensions): Unit = {
        extensions.injectPlannerStrategy { sparkSession =>
            addAggFunctions(sparkSession)
            addGeoParquetToSupportNestedFilterSources(sparkSession)
            new JoinQueryDetector(sparkSession)
        }
        // The optimizer rule acts on nested filters only if the config change made in the strategy
        // builder has let GeoParquet take nested predicate pushdown.
        extensions.injectOptimizerRule { sparkSession => new SpatialFilterPushDownForGeoParquet(sparkSession) }
        addFunctions(extensions)
    }

    private def addFunctions(extensions: SparkSessionExtensions): Unit = {
        // UDTs are registered before functions are injected.
        UdtRegistrator.registerAll()
        Catalog.expressions.foreach {
            case (functionIdentifier, expressionInfo, functionBuilder) =>
                // The prefix turns a catalog name such as "ST_Point" into "sedona_ST_Point".
                extensions.injectFunction((functionIdentifier.copy(funcName = "sedona_" + functionIdentifier.funcName), expressionInfo, functionBuilder))
        }
    }

    private def addAggFunctions(session: SparkSession): Unit = {
        for (f <- Catalog.aggregateExpressions) {
            // The SQL name comes from the aggregator's class simple name plus the "sedona_"
            // prefix.
            session.udf.register("sedona_" + f.getClass.getSimpleName, functions.udaf(f))
        }
        val raster = Catalog.rasterAggregateExpression
        session.udf.register("sedona_" + raster.getClass.getSimpleName, functions.udaf(raster))
    }

    private def addGeoParquetToSupportNestedFilterSources(session: SparkSession): Unit = {
        // An unset key makes `get` throw, and `Try` turns that into an empty list.
        val sources = Try(session.conf.get("spark.sql.optimizer.nestedPredicatePushdown.supportedFileSources")).getOrElse("")
        if (!sources.contains("geoparquet")) {
            // An existing value of "parquet" becomes "parquet,geoparquet". The `contains` check
            // above is a substring test and keeps the entry from being added twice.
            val newSources = if (sources.isEmpty) "geoparquet" else sources + ",geoparquet"
            session.conf.set("spark.sql.optimizer.nestedPredicatePushdown.supportedFileSources", newSources)
        }
    }
}
