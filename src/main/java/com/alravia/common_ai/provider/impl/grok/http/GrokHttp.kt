/*
 * Grok's chat request: stream_options asks for usage in the stream, and reasoning_effort stays out
 * of the body when it is null. Its chunks and model list use the shared classes.
 */
package com.alravia.common_ai.provider.impl.grok.http

import com.alravia.common_ai.http.ChatCompletionEvent
import com.alravia.common_ai.http.ModelsResponse
import kotlinx.serialization.Serializable

typealias GrokEvent = ChatCompletionEvent
typealias GrokModelsResponse = ModelsResponse

@Serializable
data class GrokRequest(
    val model: String,
    val stream: Boolean,
    val stream_options: GrokStreamOptions,
    val messages: List<GrokMessage>,
    val reasoning_effort: String?,
) {
    @Serializable
    data class GrokStreamOptions(val include_usage: Boolean)

    @Serializable
    data class GrokMessage(val role: String, val content: String)
}
