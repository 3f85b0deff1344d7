/*
 * Adapts the common provider interface to Anthropic's Messages API. stream converts the
 * conversation with toClaudeRequest and toClaudeRole, posts it as a streaming request, decodes
 * each server-sent event line with parseEvent, forwards text deltas as Text events and stops at
 * the first event that carries usage. Transport and parse failures are sent into the same channel
 * as Error events instead of being thrown, and Complete is sent last unless the flow is cancelled.
 * listModels makes a separate non-streaming GET and returns the model ids.
 */
package com.alravia.common_ai.provider.impl.anthropic

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiProviderEvent
import com.alravia.common_ai.provider.AiUsage
import com.alravia.common_ai.provider.impl.anthropic.http.AnthropicEvent
import com.alravia.common_ai.provider.impl.anthropic.http.AnthropicMessage
import com.alravia.common_ai.provider.impl.anthropic.http.AnthropicModelsResponse
import com.alravia.common_ai.provider.impl.anthropic.http.AnthropicRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

/**
 * baseUrl is used only when config.endpointUrl is null, in both stream and listModels.
 */
class AnthropicAiProvider(
    @Suppress("MemberVisibilityCanBePrivate")
    private val baseUrl: String = "https://api.anthropic.com",
    private val streamingHttpClient: StreamingHttpClient,
    private val httpClient: HttpClient,
    private val json: Json,
) : AiProvider {

    override val id = "Claude"

    override val apiDocumentationUrl: String = "https://platform.claude.com/settings/keys"

    override val modelsDocumentationUrl: String = "https://platform.claude.com/docs/en/about-claude/models/overview"

    override val description: String = "Cloud"

    override val tip: String = "<html>Require an account by <a href='https://console.anthropic.com'>Anthropic</a>"

    override val providesUsageInfo = false

    override fun toString() = id

    override suspend fun stream(
        config: AiProviderConfig,
        conversation: AiConversation,
    ): Flow<AiProviderEvent> = channelFlow {
        // Stays null if the stream fails or ends before any usage-bearing event, so Complete then
        // carries null usage.
        var usage: AiUsage? = null
        try {
            val sseEventFlow: Flow<String> =
                streamingHttpClient.streamSse {
                    method = HttpMethod.Post
                    url("${config.endpointUrl ?: baseUrl}/v1/messages")
                    header("x-api-key", config.requiredApiKey)
                    header("anthropic-version", "2023-06-01")
                    contentType(ContentType.Application.Json)
                    setBody(
                        conversation.toClaudeRequest(
                            config.requiredModel,
                            thinking = config.thinking
                        )
                    )
                }

            // filter nulls and serialization start
            usage = sseEventFlow
                // parse messages as
                .mapNotNull { parseEvent(it, this) }
                // as sequence of text messages
                .mapNotNull { event ->
                    event.delta?.text?.let { send(AiProviderEvent.Text(it)) }
                    // Events without usage map to null and are dropped, so firstOrNull ends
                    // collection at the first usage event; any later event is never read.
                    event.usage?.let {
                        // cachedInputTokens is fixed at 0 because the three Anthropic input counts
                        // are mapped to the separate fields.
                        AiUsage(
                            noCacheInputTokens = it.inputTokens,
                            cacheReadInputTokens = it.cacheReadInputTokens,
                            cacheCreatedInputTokens = it.cacheCreationInputTokens,
                            cachedInputTokens = 0,
                            outputTokens = it.outputTokens,
                        )
                    }
                }
                // until the first usage message is get
                .firstOrNull()

        } catch (e: CancellationException) {
            // Rethrown so that cancelling the collector stops the flow without an Error and
            // without a Complete event.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as an HTTP or network error, becomes an Error event, and
            // execution still falls through to send Complete.
            send(AiProviderEvent.Error(e))
        }

        send(AiProviderEvent.Complete(usage))
    }


    /**
     * Returns null after reporting a bad line, so one undecodable event is surfaced as an Error
     * but does not end the stream. The line is trimmed before decoding.
     */
    private suspend fun parseEvent(line: String, channelFlow: ProducerScope<AiProviderEvent>): AnthropicEvent? {
        try {
            return json.decodeFromString(AnthropicEvent.serializer(), line.trim())
        } catch (e: Exception) {
            channelFlow.send(AiProviderEvent.Error(RuntimeException("failed to parse Claude event [$line]", e)))
        }
        return null
    }

    override suspend fun listModels(config: AiProviderConfig): List<String> {
        val request = HttpRequestBuilder().apply {
            method = HttpMethod.Get
            // A configured endpointUrl replaces baseUrl, here as in stream.
            url("${config.endpointUrl ?: baseUrl}/v1/models")
            // Uses the nullable apiKey, whereas stream uses requiredApiKey.
            header("x-api-key", config.apiKey)
            header("anthropic-version", "2023-06-01")
        }

        // The whole body is read and decoded, so a body that does not match
        // AnthropicModelsResponse throws to the caller instead of being turned into an Error
        // event.
        return HttpStatement(request, httpClient).execute { response ->
            val body = response.bodyAsText()
            json.decodeFromString<AnthropicModelsResponse>(body)
                .data
                .map { it.id }
        }
    }

    /**
     * Only checks that the values are present; stream reads them through the required accessors.
     */
    override fun isConfigComplete(config: AiProviderConfig): Boolean {
        return config.apiKey != null && config.model != null
    }

    private fun AiConversation.toClaudeRequest(
        model: String,
        stream: Boolean = true,
        thinking: Int? = null,
    ): AnthropicRequest {
        // Thinking level picks a token budget and a larger maxTokens, e.g. level 2 gives budget
        // 8000 and maxTokens 16000. Any other value, including null or 0, disables thinking and
        // caps output at 1024.
        val (anthropicThinking, maxTokens) = when (thinking) {
            1 -> AnthropicRequest.AnthropicThinking("enabled", 1024) to 4096
            2 -> AnthropicRequest.AnthropicThinking("enabled", 8000) to 16000
            3 -> AnthropicRequest.AnthropicThinking("enabled", 16000) to 32000
            else -> null to 1024
        }
        return AnthropicRequest(
            model = model,
            stream = stream,
            maxTokens = maxTokens,
            messages = messages.map { msg ->
                when (val content = msg.content) {
                    is AiContent.Text -> AnthropicMessage(msg.role.toClaudeRole(), content.text)
                }
            },
            thinking = anthropicThinking
        )
    }

    private fun AiRole.toClaudeRole(): String = when (this) {
        AiRole.USER -> "user"
        AiRole.ASSISTANT -> "assistant"
        // System messages go out with the user role, inline in the messages list.
        AiRole.SYSTEM -> "user"
    }

}
