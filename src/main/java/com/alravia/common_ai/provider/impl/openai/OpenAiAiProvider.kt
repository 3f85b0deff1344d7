/*
 * Streams chat replies from the Responses endpoint as AiProviderEvent values and lists the models
 * the account can use. stream turns the conversation into a JSON request, reads server-sent events
 * through StreamingHttpClient, decodes each line with parseEvent, forwards text deltas and takes
 * usage from the first event whose response carries it. Failed decodes and request errors are sent
 * as Error events instead of ending the flow. Complete is sent last on every path except
 * cancellation. listModels uses the plain HttpClient with the same bearer key.
 */
package com.alravia.common_ai.provider.impl.openai

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiProviderEvent
import com.alravia.common_ai.provider.AiUsage
import com.alravia.common_ai.provider.impl.openai.http.OpenAiModelsResponse
import com.alravia.common_ai.provider.impl.openai.http.OpenAiRequest
import com.alravia.common_ai.provider.impl.openai.http.OpenAiStreamingEvent
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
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
 * baseUrl is joined directly with "/v1/...", so a trailing slash on it produces a double slash in
 * both request URLs.
 */
class OpenAiAiProvider(
    private val baseUrl: String = "https://api.openai.com",
    private val streamingHttpClient: StreamingHttpClient,
    private val httpClient: HttpClient,
    private val json: Json,
) : AiProvider {

    override val id = "OpenAI"
    override val apiDocumentationUrl = "https://platform.openai.com/account/api-keys"
    override val modelsDocumentationUrl = "https://platform.openai.com/docs/models/compare"
    override val description = "Cloud"
    override val tip = "<html>Require an account by <a href='https://platform.openai.com/'>OpenAI</a>"
    override val providesUsageInfo = true

    override fun toString() = id

    /**
     * Collection ends at firstOrNull: once an event yields usage, the rest of the SSE flow is
     * cancelled. Text deltas that arrive after that event are never forwarded, but the delta in
     * the same event is sent first.
     */
    override suspend fun stream(config: AiProviderConfig, conversation: AiConversation): Flow<AiProviderEvent> {
        return channelFlow {
            var usage: AiUsage? = null
            try {
                streamingHttpClient.streamSse({
                    method = HttpMethod.Post
                    url("$baseUrl/v1/responses")
                    header(HttpHeaders.Authorization, "Bearer ${config.requiredApiKey}")
                    contentType(ContentType.Application.Json)

                    setBody(
                        conversation.toOpenAiRequest(
                            model = config.requiredModel,
                            stream = true,
                            store = false,
                            temperature = config.temperature,
                            reasoningEffort = config.thinking.toReasoningEffort()
                        )
                    )
                }).mapNotNull { event ->
                    parseEvent(event, this@channelFlow)
                }.mapNotNull { event ->
                    // Output text deltas are forwarded as they arrive; the completed response
                    // carries the usage.
                    if (event.type == "response.output_text.delta") {
                        // A delta event with a null delta is ignored, not reported.
                        event.delta?.let { send(AiProviderEvent.Text(it)) }
                    }
                    // mapNotNull runs here for its side effect. Events without usage map to null
                    // and are dropped, so only a usage-bearing event reaches firstOrNull.
                    getUsage(event)
                }.firstOrNull().also { usage = it }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the collector is neither reported as an Error nor
                // followed by Complete.
                throw e
            } catch (e: Exception) {
                send(AiProviderEvent.Error(e))
            }
            // usage stays null if the stream ends or fails before any event carries usage.
            send(AiProviderEvent.Complete(usage))
        }
    }

    /**
     * The raw line is trimmed before decoding. On failure, the error holding the line is sent on
     * the flow's channel, and null makes the caller skip that event while streaming continues.
     */
    internal suspend fun parseEvent(line: String, channelFlow: ProducerScope<AiProviderEvent>): OpenAiStreamingEvent? {
        return try {
            json.decodeFromString<OpenAiStreamingEvent>(line.trim())
        } catch (e: Exception) {
            channelFlow.send(AiProviderEvent.Error(RuntimeException("failed to parse OpenAi event [$line]", e)))
            null
        }
    }

    /**
     * Cached tokens are split out of the input count. For example, input 1000 with 200 cached and
     * output 50 gives AiUsage(800, 0, 0, 200, 50).
     */
    internal fun getUsage(event: OpenAiStreamingEvent): AiUsage? {
        return event.response?.usage?.let {
            AiUsage(
                it.input_tokens - it.input_tokens_details.cached_tokens,
                0,
                0,
                it.input_tokens_details.cached_tokens,
                it.output_tokens
            )
        }
    }

    override suspend fun listModels(config: AiProviderConfig): List<String> {
        val request = httpClient.prepareRequest {
            method = HttpMethod.Get
            url("$baseUrl/v1/models")
            header(HttpHeaders.Authorization, "Bearer ${config.requiredApiKey}")
        }
        // The body is read as text inside the execute block. Any HTTP or decoding error propagates
        // to the caller, since nothing here catches it.
        val responseBody = request.execute { response -> response.bodyAsText() }
        return json.decodeFromString<OpenAiModelsResponse>(responseBody).let { response ->
            response.data.map { it.id }
        }
    }

    /**
     * Only checks that the values are present. stream needs both the key and the model through
     * requiredApiKey and requiredModel, while listModels uses only the key.
     */
    override fun isConfigComplete(config: AiProviderConfig): Boolean =
        config.apiKey != null &&
                config.model != null

    /**
     * The when over content has only a Text branch, so adding another AiContent subtype breaks
     * compilation here until it is mapped.
     */
    private fun AiConversation.toOpenAiRequest(
        model: String,
        stream: Boolean,
        store: Boolean,
        temperature: Double?,
        reasoningEffort: String?,
    ): OpenAiRequest = OpenAiRequest(
        model = model,
        input = messages.map { msg ->
            when (val content = msg.content) {
                is AiContent.Text -> OpenAiRequest.InputMessage(msg.role.toOpenAiRole(), content.text)
            }
        },
        stream = stream,
        store = store,
        temperature = temperature,
        reasoning = reasoningEffort?.let { OpenAiRequest.Reasoning(it) },
    )

    private fun AiRole.toOpenAiRole(): String = when (this) {
        AiRole.USER -> "user"
        AiRole.ASSISTANT -> "assistant"
        AiRole.SYSTEM -> "system"
    }

    /**
     * Only 1 to 3 map to an effort level; null, 0 or any other value sends no reasoning effort.
     */
    private fun Int?.toReasoningEffort(): String? = when (this) {
        1 -> "low"
        2 -> "medium"
        3 -> "high"
        else -> null
    }
}
