/*
 * Streams chat replies from the Venice API as server-sent events and turns them into provider
 * events, and also fetches the list of model ids. stream builds a POST request through
 * configureStreamRequest and toVeniceRequest. It decodes each data line except the end marker with
 * parseEvent, sends text deltas as Text events, and keeps the first usage-bearing event for the
 * closing Complete event. Failures become Error events instead of exceptions, but cancellation
 * still propagates. A non-null endpointUrl in the config replaces baseUrl for both HTTP calls.
 */
package com.alravia.common_ai.provider.impl.venice

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiProviderEvent
import com.alravia.common_ai.provider.AiUsage
import com.alravia.common_ai.provider.impl.venice.http.VeniceEvent
import com.alravia.common_ai.provider.impl.venice.http.VeniceModelsResponse
import com.alravia.common_ai.provider.impl.venice.http.VeniceRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

/**
 * Holds no mutable state of its own, so one instance can serve many streams and model lists, each
 * driven by its own config and conversation.
 */
class VeniceAiProvider(
    private val baseUrl: String = "https://api.venice.ai",
    private val streamingHttpClient: StreamingHttpClient,
    private val httpClient: HttpClient,
    private val json: Json
) : AiProvider {

    /**
     * The same id is returned by toString.
     */
    override val id: String        = "Venice"
    override fun toString() = id
    override val apiDocumentationUrl   = "https://venice.ai/settings/api"
    override val modelsDocumentationUrl   = "https://docs.venice.ai/api-reference/endpoint/models/list"
    override val description   = "Cloud"

    /**
     * An HTML fragment, so whatever displays it must render HTML.
     */
    override val tip =
        "<html>Require an account by " +
                "<a href='https://venice.ai'>Venice AI</a>"

    /**
     * Matches stream, which passes the usage it captured to Complete.
     */
    override val providesUsageInfo = true

    override suspend fun stream(
        config: AiProviderConfig,
        conversation: AiConversation
    ): Flow<AiProviderEvent> =
        channelFlow {
            // Stays null if no event carries usage, or if the stream fails before one arrives.
            var usage: AiUsage? = null
            try {
                // The lambda runs with the request builder as receiver, so `this` below is that
                // builder.
                streamingHttpClient.streamSse {
                    configureStreamRequest(
                        config,
                        conversation,
                        this
                    )
                }
                    // skip the end-of-stream marker, it is not a JSON event
                    .filter {
                        it != "[DONE]"
                    }
                    .mapNotNull {
                        // Returns null for lines that fail to decode, so mapNotNull drops them and
                        // the stream continues.
                        parseEvent(it.trim(), this)
                    }
                    .mapNotNull { event ->
                        event.choices.firstOrNull()?.delta?.content?.let {
                            send(AiProviderEvent.Text(it))
                        }
                        // Only events with a usage block pass on, so the terminal firstOrNull
                        // stops collecting at the first such event.
                        getUsage(event)
                    }
                    .firstOrNull()
                    .let {
                        usage = it
                    }
            } catch (exception: CancellationException) {
                // Rethrown so that cancelling the collector is not reported as an Error event.
                throw exception
            } catch (exception: Exception) {
                // Network or HTTP failures end the stream here, but Complete is still sent
                // afterwards.
                send(AiProviderEvent.Error(exception))
            }
            // Always the last event, with or without an earlier Error.
            send(AiProviderEvent.Complete(usage))
        }

    /**
     * Sends its own Error event through the producer scope on failure and returns null, so one bad
     * line never ends the stream.
     */
    private suspend fun parseEvent(
        line: String,
        channelFlow : ProducerScope<AiProviderEvent>
    ): VeniceEvent? =
        try {
            json.decodeFromString<VeniceEvent>(line.trim())
        } catch (exception: Exception) {
            channelFlow.send(
                AiProviderEvent.Error(
                    RuntimeException(
                        "failed to parse Venice event [$line]",
                        exception
                    )
                )
            )
            null
        }

    // cached tokens are reported separately from the prompt tokens
    private fun getUsage(event: VeniceEvent): AiUsage? {
        // Most streamed chunks have no usage and yield null here.
        val usage = event.usage ?: return null
        // Example: 120 prompt tokens with 20 cached give 100 non-cached and 20 cached. The event
        // has no read/created split, so both of those are 0.
        return AiUsage(
            noCacheInputTokens = usage.prompt_tokens - usage.prompt_tokens_details.cached_tokens,
            cacheReadInputTokens = 0,
            cacheCreatedInputTokens = 0,
            cachedInputTokens = usage.prompt_tokens_details.cached_tokens,
            outputTokens = usage.completion_tokens
        )
    }

    /**
     * Reads the body as a String and decodes it with the shared Json. Ids keep the order of the
     * response's data list.
     */
    override suspend fun listModels(
        config: AiProviderConfig
    ): List<String> {
        val response = httpClient
            .get("${config.endpointUrl ?: baseUrl}/api/v1/models") {
                header("Authorization", "Bearer ${config.requiredApiKey}")
            }
            .body<String>()
        return json.decodeFromString<VeniceModelsResponse>(response)
            .data
            .map(VeniceModelsResponse.VeniceModel::id)
    }

    /**
     * endpointUrl is not required, because baseUrl is the fallback.
     */
    override fun isConfigComplete(config: AiProviderConfig): Boolean =
        config.apiKey != null &&
        config.model != null

    private fun configureStreamRequest(
        config: AiProviderConfig,
        conversation: AiConversation,
        request: HttpRequestBuilder
    ) {
        request.method = HttpMethod.Post
        // endpointUrl overrides baseUrl, here as in listModels.
        request.url("${config.endpointUrl ?: baseUrl}/api/v1/chat/completions")
        request.header(
            "Authorization",
            "Bearer ${config.requiredApiKey}"
        )
        request.contentType(ContentType.Application.Json)
        // Always asks for a streamed reply, because stream reads the body as SSE.
        request.setBody(
            toVeniceRequest(
                conversation,
                config.requiredModel,
                stream = true,
                temperatureOverride = config.temperature
            )
        )
    }

    private fun toVeniceRequest(
        conversation: AiConversation,
        model: String,
        stream: Boolean,
        temperatureOverride: Double?
    ): VeniceRequest {
        // include_usage asks the stream to carry the usage block that getUsage reads.
        return VeniceRequest(
            model = model,
            stream = stream,
            stream_options = VeniceRequest.VeniceStreamOptions(include_usage = true),
            messages = conversation.messages.map { message ->
                VeniceRequest.VeniceMessage(
                    role = toVeniceRole(message.role),
                    content = when (val content = message.content) {
                        is AiContent.Text -> content.text
                    }
                )
            },
            temperature = temperatureOverride
        )
    }

    /**
     * Each AiRole maps to a lowercase role name. This when and the content when above must cover
     * every case, so new roles or content types need a branch.
     */
    private fun toVeniceRole(role: AiRole): String = when (role) {
        AiRole.USER -> "user"
        AiRole.ASSISTANT -> "assistant"
        AiRole.SYSTEM -> "system"
    }
}
