package com.rallevia.analytics.toolbox.parsers

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.parser.ParserInterface

/** Sedona's place in the chain; Sedona 1.5.1 brings no parser of its own, so all goes beneath. */
case class SedonaParser(delegate: ParserInterface, session: SparkSession) extends DelegatingParser(delegate)
