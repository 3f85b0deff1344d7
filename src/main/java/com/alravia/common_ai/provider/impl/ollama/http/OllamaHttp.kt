/*
 * Classes for Ollama's /api/chat and its model list. The request carries an optional think flag
 * and options, and every NDJSON line decodes to an OllamaEvent whose message content becomes a
 * Text event.
 */
package com.alravia.common_ai.provider.impl.ollama.http

import com.alravia.common_ai.provider.AiProviderEvent
import kotlinx.serialization.Serializable

@Serializable
data class OllamaChatMessage(val role: String, val content: String)

@Serializable
data class OllamaChatRequest(
    val model: String,
    val messages: List<OllamaChatMessage>,
    val stream: Boolean,
    val think: Boolean?,
    val options: OllamaOptions?,
) {
    @Serializable
    data class OllamaOptions(val temperature: Double)
}

/** One NDJSON line of a streamed /api/chat reply; the last one, with done set, has empty content. */
@Serializable
data class OllamaEvent(val message: OllamaChatMessage) {
    /**
     * The final done line becomes a Text event with empty content, which adds nothing when the
     * texts are joined.
     */
    fun toAiProviderEvent(): AiProviderEvent = AiProviderEvent.Text(message.content)
}

@Serializable
data class OllamaModelsResponse(val models: List<Model>) {
    @Serializable
    data class Model(val name: String)
}
