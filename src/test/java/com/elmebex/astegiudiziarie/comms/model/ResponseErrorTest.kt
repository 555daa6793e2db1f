package com.elmebex.astegiudiziarie.comms.model

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Response

class ResponseErrorTest {

    private fun failed(code: Int, body: String, message: String) = Response.error<Any>(
        body.toResponseBody("text/plain".toMediaType()),
        okhttp3.Response.Builder().code(code).message(message).protocol(Protocol.HTTP_1_1)
            .request(Request.Builder().url("http://127.0.0.1/").build()).build()
    )

    @Test
    fun builtFromTheStatusAndTheErrorBodyOrTheStatusMessage() {
        val withBody = ResponseError.newInstance(failed(409, "{\"Message\": \"Utente già registrato\"}", "Conflict"))
        assertEquals(409, withBody.code)
        assertEquals("Utente già registrato", withBody.toString())
        assertEquals("Utente già registrato (409)", withBody.toFullErrorString())

        assertEquals("testo", ResponseError.newInstance(failed(400, "testo", "Bad Request")).message)
        val empty = ResponseError.newInstance(failed(500, "", "Server Error"))
        assertEquals("Server Error", empty.message)
    }
}
