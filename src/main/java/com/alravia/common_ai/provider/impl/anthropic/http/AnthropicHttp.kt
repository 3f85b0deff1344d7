/*
 * Request and streamed-event classes for the Messages API. A request carries the model, the
 * messages with roles as strings, max_tokens and an optional thinking block. Each streamed line
 * decodes into AnthropicEvent: content block deltas fill delta.text, and message_delta fills usage
 * while its delta has no text.
 */
package com.alravia.common_ai.provider.impl.anthropic.http

import com.alravia.common_ai.http.ModelsResponse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

typealias AnthropicModelsResponse = ModelsResponse

@Serializable
data class AnthropicRequest(
    val model: String,
    val stream: Boolean,
    @SerialName("max_tokens") val maxTokens: Int,
    val messages: List<AnthropicMessage>,
    val thinking: AnthropicThinking?,
) {
    @Serializable
    data class AnthropicThinking(val type: String, @SerialName("budget_tokens") val budgetTokens: Int)
}

@Serializable
data class AnthropicMessage(val role: String, val content: String)

/** A streamed Messages API event: text arrives in content block deltas, usage in message_delta. */
@Serializable
data class AnthropicEvent(
    val delta: Delta? = null,
    val usage: Usage? = null,
) {
    @Serializable
    data class Delta(val text: String? = null)

    /**
     * Every count defaults to 0, so a usage object that omits the cache fields still decodes.
     */
    @Serializable
    data class Usage(
        @SerialName("input_tokens") val inputTokens: Long = 0,
        @SerialName("cache_read_input_tokens") val cacheReadInputTokens: Long = 0,
        @SerialName("cache_creation_input_tokens") val cacheCreationInputTokens: Long = 0,
        @SerialName("output_tokens") val outputTokens: Long = 0,
    )
}
