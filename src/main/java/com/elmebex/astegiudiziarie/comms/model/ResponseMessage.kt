/*
 * Server payload whose Message text becomes the message of a ResponseError.
 */
package com.elmebex.astegiudiziarie.comms.model

data class ResponseMessage(
    val Message: String
)
