/*
 * Typed lookups on a JSON object: each overload returns the key's value converted to the default's
 * type, or the default when the key is absent.
 */
package com.rallevia.analytics.toolbox.util.json

import ujson.Obj
import ujson.Value

object JsonHelper {

  def getOrElse(json: Value, key: String, default: String): String = if (json.obj.exists(_._1 == key)) {
    // Strings come back unquoted; numbers give Double text, e.g. 3 gives 3.0.
    json(key).value.toString
  } else default

  def getOrElse(json: Value, key: String, default: Obj): Obj = if (json.obj.exists(_._1 == key)) {
    Obj.from(json(key).obj)
  } else default

  def getOrElse(json: Value, key: String, default: Int): Int = if (json.obj.exists(_._1 == key)) {
    // Truncates toward zero: 2.9 gives 2.
    json(key).num.toInt
  } else default

  def getOrElse(json: Value, key: String, default: Boolean): Boolean = if (json.obj.exists(_._1 == key)) {
    json(key).bool
  } else default

  def getOrElse(json: Value, key: String, default: Double): Double = if (json.obj.exists(_._1 == key)) {
    json(key).num
  } else default

}
