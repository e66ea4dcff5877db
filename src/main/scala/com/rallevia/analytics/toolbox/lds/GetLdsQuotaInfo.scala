/*
 * Backs a Spark SQL function that takes an API base URL and an access token and returns LDS quota
 * statistics as a JSON string. The case class hands `execute` to ATFunction, and `execute` checks
 * both arguments, sends a GET request to the stats endpoint, keeps only the monthly- or
 * annual-shaped entries and serializes them.
 */
package com.rallevia.analytics.toolbox.lds

import com.rallevia.analytics.toolbox.ATFunction
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.sedona_sql.expressions.InferrableFunctionConverter._

case class GET_LDS_QUOTA_INFO(inputExpressions: Seq[Expression]) extends
  ATFunction(GET_LDS_QUOTA_INFO.execute _) {

  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression =
    copy(inputExpressions = newChildren)

}

object GET_LDS_QUOTA_INFO {

  /**
   * An entry counts as monthly only if it has all four keys; extra keys do not matter.
   */
  def isMonthlyStats(stats: Map[String, Any]): Boolean =
    List("monthly_quota", "used_quota", "provider", "service")
      .forall(stats.contains)

  def isAnnualStats(stats: Map[String, Any]): Boolean =
    List("annual_quota", "used_quota", "providers")
      .forall(stats.contains)

  def processStatsResponse(response: List[Map[String, Any]]): List[Map[String, Any]] = {
    // An entry that matches neither shape is dropped, and an empty response gives an empty list.
    response.filter { stats => isMonthlyStats(stats) || isAnnualStats(stats) }
  }

  private def execute(apiBaseUrl: String,
                      apiAccessToken: String): String = {
    // Check if the provided API base URL is valid
    if (!LdsUtils.isValidUrl(apiBaseUrl))
      // The URL is checked before the token, so when both are invalid the caller gets 400 and not
      // 401.
      throw HandlerError(400, "Invalid API URL")

    // Check if the provided API access token is valid
    if (!LdsUtils.isValidToken(apiAccessToken))
      throw HandlerError(401, "Invalid token")

    // LDS configuration
    val config = Map(
      "api_url" -> apiBaseUrl,
      "token" -> apiAccessToken)

    // Connect to LDS API
    val method = "GET"
    val endpoint = "/v3/lds/stats"
    val data = Map.empty[String, Any]
    val response = LdsUtils.execute(method, endpoint, data, config)

    // Process response
    ujson.write(LdsUtils.toUjsonValue(processStatsResponse(LdsUtils.responseToList(response))))
  }

}
