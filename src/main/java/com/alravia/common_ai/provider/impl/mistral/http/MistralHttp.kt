/*
 * Mistral's chat request, with the model, the stream flag and the messages; chunks and the models
 * list reuse the shared OpenAI-compatible classes.
 */
package com.alravia.common_ai.provider.impl.mistral.http

import com.alravia.common_ai.http.ChatCompletionEvent
import com.alravia.common_ai.http.ModelsResponse
import kotlinx.serialization.Serializable

typealias MistralEvent = ChatCompletionEvent
typealias MistralModelsResponse = ModelsResponse

@Serializable
data class MistralRequest(
    val model: String,
    val stream: Boolean,
    val messages: List<MistralMessage>,
) {
    @Serializable
    data class MistralMessage(val role: String, val content: String)
}
