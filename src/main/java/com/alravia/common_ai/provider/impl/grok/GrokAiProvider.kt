/*
 * Connects the provider abstraction to Grok's chat completions API over server-sent events, and
 * lists the models it offers. stream builds a request from the conversation and config, parses
 * each SSE line, forwards text deltas as Text events and ends with one Complete event carrying the
 * last reported token usage. Parse and request failures become Error events inside the same flow
 * rather than being thrown, while cancellation is rethrown. listModels makes a plain GET with the
 * same bearer key and returns only model ids.
 */
package com.alravia.common_ai.provider.impl.grok

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiProviderEvent
import com.alravia.common_ai.provider.AiUsage
import com.alravia.common_ai.provider.impl.grok.http.GrokEvent
import com.alravia.common_ai.provider.impl.grok.http.GrokModelsResponse
import com.alravia.common_ai.provider.impl.grok.http.GrokRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.lastOrNull
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.json.Json

private const val GROK_BASE_URL = "https://api.x.ai"


/**
 * Endpoints are built by appending paths to baseUrl, so a trailing slash on it would produce a
 * double slash.
 */
class GrokAiProvider(
    private val baseUrl: String = GROK_BASE_URL,
    private val streamingHttpClient: StreamingHttpClient,
    private val httpClient: HttpClient,
    private val json: Json
) : AiProvider {

    override val id: String = "Grok"
    override val apiDocumentationUrl: String = "https://console.x.ai/"
    override val modelsDocumentationUrl: String = "https://docs.x.ai/docs"
    override val description: String = "Cloud"
    override val tip: String = "<html>Require an account by <a href='https://console.x.ai'>Grok</a>"

    override val providesUsageInfo: Boolean =
        true

    override fun toString() = id

    override suspend fun stream(
        config: AiProviderConfig,
        conversation: AiConversation
    ): Flow<AiProviderEvent> {
        // channelFlow lets events be sent from inside the nested flow operators and from the catch
        // block into one channel.
        return channelFlow {
            // Stays null when an exception is caught, because the assignment below is then never
            // reached.
            var usage: AiUsage? = null

            try {
                val unparsedEventFlow = streamingHttpClient.streamSse {
                    method = HttpMethod.Post
                    url("$baseUrl/v1/chat/completions")
                    header("Authorization", "Bearer ${config.requiredApiKey}")
                    contentType(ContentType.Application.Json)
                    setBody(
                        toGrokRequest(
                            conversation = conversation,
                            model = config.requiredModel,
                            stream = true,
                            reasoningEffort = toReasoningEffort(config.thinking)
                        )
                    )
                }
                // A [DONE] line is not JSON, and without this filter parseEvent would report it as
                // an Error event.
                val filteredFlow: Flow<String> = unparsedEventFlow.filter { it.trim() != "[DONE]" }
                // A line that fails to parse yields null and is skipped after its Error event is
                // sent, so one bad line does not end the stream.
                val eventFlow: Flow<GrokEvent> = filteredFlow.mapNotNull { parseEvent(it, this) }
                // Text deltas are forwarded as they arrive; only the usage of the final event is kept
                val usageFlow: Flow<AiUsage> = eventFlow.mapNotNull { event ->
                    event.choices.firstOrNull()?.delta?.content?.let { send(AiProviderEvent.Text(it)) }
                    getUsage(event)
                }
                // The whole stream is collected, so text after an event that carries usage is
                // still forwarded; the last usage is kept. If no event carries usage, usage stays
                // null.
                usage = usageFlow.lastOrNull()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the collector stops the producer instead of becoming
                // an Error event followed by Complete.
                throw e
            } catch (e: Exception) {
                send(AiProviderEvent.Error(e))
            }
            // Sent both on success and after a caught non-cancellation error, with null usage if
            // none was read.
            send(AiProviderEvent.Complete(usage))
        }
    }

    internal suspend fun parseEvent(
        line: String,
        channelFlow: ProducerScope<AiProviderEvent>
    ): GrokEvent? {
        return try {
            // The line is trimmed before decoding, while the error message keeps the raw line.
            json.decodeFromString<GrokEvent>(line.trim())
        } catch (e: Exception) {
            channelFlow.send(
                AiProviderEvent.Error(
                    RuntimeException("failed to parse Grok event [$line]", e)
                )
            )
            null
        }
    }

    /**
     * Returns null for events without a usage block, which mapNotNull then drops. Example: 1000
     * prompt tokens with 400 cached give 600 input and 400 cached tokens; the second and third
     * values are always 0.
     */
    internal fun getUsage(event: GrokEvent): AiUsage? {
        val usage = event.usage ?: return null
        return AiUsage(
            // input tokens exclude the cached ones, which are reported separately
            usage.prompt_tokens - usage.prompt_tokens_details.cached_tokens,
            0L,
            0L,
            usage.prompt_tokens_details.cached_tokens,
            usage.completion_tokens
        )
    }

    /**
     * Failures from the request or from decoding are not caught here and reach the caller.
     */
    override suspend fun listModels(config: AiProviderConfig): List<String> {
        val responseText = httpClient.get("$baseUrl/v1/models") {
            header("Authorization", "Bearer ${config.requiredApiKey}")
        }.body<String>()

        return json.decodeFromString<GrokModelsResponse>(responseText).data.map { it.id }
    }

    /**
     * Only checks that the key and model are non-null; stream reads them through requiredApiKey
     * and requiredModel.
     */
    override fun isConfigComplete(config: AiProviderConfig): Boolean {
        return config.apiKey != null && config.model != null
    }

    private fun toGrokRequest(
        conversation: AiConversation,
        model: String,
        stream: Boolean,
        reasoningEffort: String? = null
    ): GrokRequest {
        return GrokRequest(
            model = model,
            stream = stream,
            stream_options = GrokRequest.GrokStreamOptions(include_usage = true),
            messages = conversation.messages.map { message ->
                GrokRequest.GrokMessage(
                    role = message.role.toGrokRole(),
                    content = when (val content = message.content) {
                        is AiContent.Text -> content.text
                    }
                )
            }
            ,
            reasoning_effort = reasoningEffort
        )
    }

    private fun AiRole.toGrokRole(): String {
        return when (this) {
            AiRole.USER -> "user"
            AiRole.ASSISTANT -> "assistant"
            AiRole.SYSTEM -> "system"
        }
    }

    /**
     * Maps thinking levels 1 to 3 onto effort names; null, 0 or any other value gives null.
     */
    private fun toReasoningEffort(thinking: Int?): String? {
        return when (thinking) {
            1 -> "low"
            2 -> "medium"
            3 -> "high"
            else -> null
        }
    }

}
