/*
 * Wire classes for the chat-completions stream and the models list, reused by several provider
 * packages under their own typealiases. Every field outside Usage has a default, so a chunk
 * without usage decodes with usage null, and a chunk without choices decodes with an empty list.
 */
package com.alravia.common_ai.http

import kotlinx.serialization.Serializable

/**
 * A streamed chat-completion chunk, as the OpenAI-compatible services (Azure OpenAI, DeepSeek,
 * Grok, Mistral, Venice) send it.
 */
@Serializable
data class ChatCompletionEvent(
    val choices: List<Choice> = emptyList(),
    val usage: Usage? = null,
) {
    @Serializable
    data class Choice(val delta: Delta? = null)

    @Serializable
    data class Delta(val content: String? = null)

    /**
     * cached_tokens and prompt_cache_hit_tokens both default to 0, so a service that sends only
     * one of them leaves the other at 0; the two token totals have no default, so a usage object
     * without them fails to decode.
     */
    @Serializable
    data class Usage(
        val prompt_tokens: Long,
        val completion_tokens: Long,
        val prompt_tokens_details: PromptTokensDetails = PromptTokensDetails(),
        // DeepSeek's count of the prompt tokens that hit its cache
        val prompt_cache_hit_tokens: Long = 0,
    )

    @Serializable
    data class PromptTokensDetails(val cached_tokens: Long = 0)
}

/** The `{"data":[{"id":…}]}` models list that Anthropic, DeepSeek, Grok, Mistral and OpenAI return from GET /v1/models. */
@Serializable
data class ModelsResponse(val data: List<Model>) {
    @Serializable
    data class Model(val id: String)
}
