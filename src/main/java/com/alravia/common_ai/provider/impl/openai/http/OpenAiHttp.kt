/*
 * Classes for the Responses API. The request sends the turns as input, and each streamed event is
 * told apart by type: delta holds the text of output-text deltas, and response.usage is set in the
 * completed event.
 */
package com.alravia.common_ai.provider.impl.openai.http

import com.alravia.common_ai.http.ModelsResponse
import kotlinx.serialization.Serializable

typealias OpenAiModelsResponse = ModelsResponse

/** A request to the Responses API. */
@Serializable
data class OpenAiRequest(
    val model: String,
    val input: List<InputMessage>,
    val stream: Boolean,
    val store: Boolean,
    val temperature: Double?,
    val reasoning: Reasoning?,
) {
    @Serializable
    data class InputMessage(val role: String, val content: String)

    @Serializable
    data class Reasoning(val effort: String)
}

/** A streamed Responses API event: text arrives in output-text deltas, usage in the completed response. */
@Serializable
data class OpenAiStreamingEvent(
    val type: String,
    val delta: String? = null,
    val response: Response? = null,
) {
    @Serializable
    data class Response(val usage: Usage? = null)

    /**
     * There is no separate count for cache writes, and cached_tokens defaults to 0 when
     * input_tokens_details is absent.
     */
    @Serializable
    data class Usage(
        val input_tokens: Long,
        val input_tokens_details: InputTokensDetails = InputTokensDetails(),
        val output_tokens: Long,
    )

    @Serializable
    data class InputTokensDetails(val cached_tokens: Long = 0)
}
