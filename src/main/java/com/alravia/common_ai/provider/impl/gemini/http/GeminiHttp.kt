/*
 * Request and streamed-response classes for Gemini's streamGenerateContent. A request holds the
 * turns as contents with text parts, plus an optional generationConfig. A reply chunk reuses the
 * same Content shape inside each candidate, so its text sits in candidates[].content.parts[].text.
 * The models list names each model as models/ followed by its id.
 */
package com.alravia.common_ai.provider.impl.gemini.http

import kotlinx.serialization.Serializable

@Serializable
data class GeminiRequest(
    val contents: List<Content>,
    val generationConfig: GenerationConfig?,
) {
    @Serializable
    data class Content(val role: String, val parts: List<Part>) {
        @Serializable
        data class Part(val text: String)
    }

    @Serializable
    data class GenerationConfig(
        val temperature: Double?,
        val maxOutputTokens: Int?,
        val thinkingConfig: ThinkingConfig?,
    ) {
        @Serializable
        data class ThinkingConfig(val thinkingBudget: Int)
    }
}

/** A streamed generateContent response: the reply's parts in its candidates, usage in usageMetadata. */
@Serializable
data class GeminiEvent(
    val candidates: List<Candidate> = emptyList(),
    val usageMetadata: UsageMetadata? = null,
) {
    /**
     * content is null in the last chunk, which carries only a finish reason and the usage.
     */
    @Serializable
    data class Candidate(val content: GeminiRequest.Content? = null)

    @Serializable
    data class UsageMetadata(
        val promptTokenCount: Long = 0,
        val cachedContentTokenCount: Long = 0,
        val candidatesTokenCount: Long = 0,
    )
}

@Serializable
data class GeminiModelsResponse(val models: List<Model>) {
    @Serializable
    data class Model(val name: String)
}
