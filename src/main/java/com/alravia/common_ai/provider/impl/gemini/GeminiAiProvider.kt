/*
 * Streams replies from the Gemini generative language API and lists its models. stream turns the
 * conversation and thinking level into a JSON request and posts it to the model's
 * streamGenerateContent endpoint in SSE mode. Each received line is decoded into an event, the
 * first candidate's text parts are forwarded as Text events, and the last usage seen is kept.
 * Parse failures and request errors become Error events instead of ending the flow. A Complete
 * event follows either outcome, unless cancellation is rethrown. listModels fetches the model list
 * with a GET and strips the "models/" prefix from each name.
 */
package com.alravia.common_ai.provider.impl.gemini

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiProviderEvent
import com.alravia.common_ai.provider.AiUsage
import com.alravia.common_ai.provider.impl.gemini.http.GeminiEvent
import com.alravia.common_ai.provider.impl.gemini.http.GeminiModelsResponse
import com.alravia.common_ai.provider.impl.gemini.http.GeminiRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import io.ktor.http.contentType
import io.ktor.http.path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.lastOrNull
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * streamingHttpClient serves only stream and httpClient serves only listModels; baseUrl is the
 * root for both request URLs.
 */
class GeminiAiProvider(
    private val baseUrl: String = "https://generativelanguage.googleapis.com",
    private val streamingHttpClient: StreamingHttpClient,
    private val httpClient: HttpClient,
    private val json: Json,
) : AiProvider {
    override val id: String = "Gemini"
    override val apiDocumentationUrl: String = "https://aistudio.google.com/app/api-keys"
    override val modelsDocumentationUrl: String = "https://ai.google.dev/gemini-api/docs/pricing"
    override val description: String = "Cloud"
    override val tip: String =
        """<html>Require an account by <a href='https://cloud.google.com'>Google</a>"""

    override fun toString(): String = id

    override val providesUsageInfo: Boolean = false

    override suspend fun stream(
        config: AiProviderConfig,
        conversation: AiConversation
    ): Flow<AiProviderEvent> {
        return channelFlow {
            // Stays null if the request fails or no event carries usage metadata, so Complete then
            // carries null.
            var lastUsage: AiUsage? = null
            try {
                // alt=sse asks for server-sent events; the API key goes both in the key query
                // parameter and the x-goog-api-key header.
                val unparsedEventFlow = streamingHttpClient.streamSse(
                    {
                        method = HttpMethod.Post
                        url(URLBuilder(baseUrl).apply {
                            pathSegments = listOf(
                                "v1beta",
                                "models",
                                "${config.requiredModel}:streamGenerateContent"
                            )
                            parameter("alt", "sse")
                            parameter("key", config.requiredApiKey)
                        }.buildString())
                        header("x-goog-api-key", config.apiKey)
                        contentType(ContentType.Application.Json)
                        setBody(toGeminiRequest(conversation, config.thinking))
                    }
                )
                // A line that fails to parse yields null after its Error event is sent, so one bad
                // line is dropped without stopping the stream.
                val eventFlow = unparsedEventFlow
                    .mapNotNull { line ->
                        parseEvent(line, this)
                    }
                // lastOrNull drains the whole flow; because mapNotNull keeps only non-null usages,
                // the result is the usage from the last event that had metadata.
                lastUsage = eventFlow
                    .mapNotNull { event ->
                        // The first candidate's text parts are forwarded as they arrive.
                        event.candidates.firstOrNull()?.content?.parts?.forEach {
                            send(AiProviderEvent.Text(it.text))
                        }
                        getUsage(event)
                    }.lastOrNull()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                send(AiProviderEvent.Error(e))
            }
            send(AiProviderEvent.Complete(lastUsage))
        }
    }

    /**
     * The producer scope is passed in so a decode failure can be reported on the same channel,
     * quoting the raw line.
     */
    private suspend fun parseEvent(
        line: String,
        channelFlow: ProducerScope<AiProviderEvent>,
    ): GeminiEvent? {
        try {
            return json.decodeFromString<GeminiEvent>(line.trim())
        } catch (e: Exception) {
            channelFlow.send(
                AiProviderEvent.Error(
                    RuntimeException(
                        "failed to parse Gemini event [$line]",
                        e
                    )
                )
            )
            return null
        }
    }

    private fun getUsage(event: GeminiEvent): AiUsage? {
        // Events without usageMetadata return null and are skipped by the caller; for example, a
        // promptTokenCount of 1000 with 200 cached gives 800 and 200 in the first and fourth
        // positions.
        val usage = event.usageMetadata ?: return null
        // Gemini's counts fill the first, fourth and fifth positions, and the other two are fixed
        // at zero. promptTokenCount includes the cached tokens, so they are split out of it.
        return AiUsage(
            usage.promptTokenCount - usage.cachedContentTokenCount,
            0L,
            0L,
            usage.cachedContentTokenCount,
            usage.candidatesTokenCount,
        )
    }

    /**
     * The body is read as a String so it can be quoted if decoding fails; a name such as
     * "models/abc" is returned as "abc".
     */
    override suspend fun listModels(config: AiProviderConfig): List<String> {
        val responseBody = httpClient.prepareRequest {
            method = HttpMethod.Get
            url(URLBuilder(baseUrl).apply {
                path("v1beta/models")
                parameter("key", config.requiredApiKey)
            }.buildString())
        }.execute { it.body<String>() }

        return try {
            json.decodeFromString<GeminiModelsResponse>(responseBody)
                .models.map { it.name.removePrefix("models/") }
        } catch (e: Exception) {
            throw RuntimeException(
                "failed to parse Gemini models response [$responseBody]",
                e
            )
        }
    }

    /**
     * Checks only that apiKey and model are present, not that they are valid.
     */
    override fun isConfigComplete(config: AiProviderConfig): Boolean {
        return config.apiKey != null && config.model != null
    }

    /**
     * Only "user" and "model" are produced, so system messages are sent as user turns.
     */
    private fun toGeminiRole(role: AiRole): String = when (role) {
        AiRole.USER -> "user"
        AiRole.ASSISTANT -> "model"
        AiRole.SYSTEM -> "user"
    }

    private fun toGeminiRequest(
        conversation: AiConversation,
        thinking: Int? = null
    ): String {
        // Each message becomes one Content holding a single text part, in conversation order.
        val geminiContents = conversation.messages.map { msg ->
            when (val content = msg.content) {
                is AiContent.Text -> GeminiRequest.Content(
                    toGeminiRole(msg.role),
                    listOf(GeminiRequest.Content.Part(content.text))
                )
            }
        }
        // Maps the thinking level to a token budget
        val thinkingBudget = when (thinking) {
            // Level 0 gives a budget of 0, and null or any unlisted level gives null.
            0 -> 0
            1 -> 1024
            2 -> 8000
            3 -> 32000
            else -> null
        }
        // With no budget the generation config is null, so no thinking config is sent; the first
        // two GenerationConfig arguments are always left null here.
        val generationConfig = thinkingBudget?.let { budget ->
            GeminiRequest.GenerationConfig(
                null,
                null,
                GeminiRequest.GenerationConfig.ThinkingConfig(budget)
            )
        }
        return json.encodeToString(
            GeminiRequest(
                geminiContents,
                generationConfig,
            )
        )
    }
}
