package com.rallevia.analytics.toolbox.tiler

import com.rallevia.analytics.toolbox.ATFunction

/**
 * Singleton to use as a global registry for the Tiler functions
 */
object TilerRegistry {

  val functions = Seq(
    ATFunction.function[Tiler_Simplify_Tolerance]()
  )

}
