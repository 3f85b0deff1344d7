/*
 * Wraps a Ktor HttpClient so that a provider gets the response body as a cold Flow of lines, read
 * as they arrive rather than after the whole body. streamSse keeps only the payloads of data:
 * lines, and streamNdjson keeps every line. Both go through streamLines, which sends the request
 * again each time the flow is collected.
 */
package com.alravia.common_ai.http

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.prepareRequest
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull

/**
 * Sends a request and streams its response body line by line, as each line arrives.
 */
class StreamingHttpClient(private val httpClient: HttpClient) {

    /** The payloads of the response's server-sent `data:` lines. */
    fun streamSse(block: HttpRequestBuilder.() -> Unit): Flow<String> =
        streamLines(block).mapNotNull { line ->
            line.takeIf { it.startsWith("data:") }?.removePrefix("data:")?.removePrefix(" ")
        }

    /** The lines of a newline-delimited JSON response. */
    fun streamNdjson(block: HttpRequestBuilder.() -> Unit): Flow<String> = streamLines(block)

    private fun streamLines(block: HttpRequestBuilder.() -> Unit): Flow<String> = flow {
        // execute keeps the response open only inside this block, so every line is emitted here,
        // and the connection is released once the block returns or collection stops.
        httpClient.prepareRequest(block).execute { response ->
            // A failed status ends the flow with the status and the body the service sent.
            if (!response.status.isSuccess()) throw ResponseException(response, response.bodyAsText())
            val body = response.bodyAsChannel()
            // readUTF8Line gives null at the end of the body, which ends the loop. Blank separator
            // and event: lines are emitted too, and streamSse drops them: "data: {…}" becomes
            // "{…}", and only one leading space is removed.
            while (true) emit(body.readUTF8Line() ?: break)
        }
    }
}
