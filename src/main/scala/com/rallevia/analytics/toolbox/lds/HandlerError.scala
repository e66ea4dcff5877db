package com.rallevia.analytics.toolbox.lds

/** An error of the LDS functions and procedures, with the HTTP status it stands for. */
case class HandlerError(status: Int, message: String) extends RuntimeException(s"Error $status: $message")
