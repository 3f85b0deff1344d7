/*
 * Connects the shared AI provider interface to Mistral's HTTP API. For streaming, the conversation
 * becomes a chat-completions request and is sent as a server-sent-event stream. Each event line is
 * decoded and turned into text, error and completion events on one channel. Model names come from
 * a separate GET on the models endpoint. Both calls send the configured API key as a bearer token.
 */
package com.alravia.common_ai.provider.impl.mistral

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiProviderEvent
import com.alravia.common_ai.provider.AiUsage
import com.alravia.common_ai.provider.impl.mistral.http.MistralEvent
import com.alravia.common_ai.provider.impl.mistral.http.MistralModelsResponse
import com.alravia.common_ai.provider.impl.mistral.http.MistralRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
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

class MistralAiProvider(
    private val baseUrl: String = "https://api.mistral.ai",
    private val streamingHttpClient: StreamingHttpClient,
    private val httpClient: HttpClient,
    private val json: Json
) : AiProvider {

    override val id = "Mistral"
    override val apiDocumentationUrl: String
        get() = "https://www.mistral.ai/docs"
    override val modelsDocumentationUrl: String
        get() = "https://www.mistral.ai/docs/models"
    override val description: String
        get() = "Cloud"

    override val tip: String
        get() = "<html>Requires an account at <a href='https://www.mistral.ai/'>Mistral</a>"

    override fun toString(): String = id

    override val providesUsageInfo: Boolean = false


    override suspend fun stream(config: AiProviderConfig, conversation: AiConversation): Flow<AiProviderEvent> =
        channelFlow {
            // Stays null if the stream fails or ends without an event that carries usage, so
            // Complete may report no usage.
            var usage: AiUsage? = null
            try {
                val unparsedEventFlow = streamingHttpClient.streamSse {
                    method = HttpMethod.Post
                    url("$baseUrl/v1/chat/completions")
                    header("Authorization", "Bearer ${config.requiredApiKey}")
                    contentType(ContentType.Application.Json)
                    setBody(conversation.toMistralRequest(config.requiredModel, stream = true))
                }

                // The "[DONE]" terminator is not JSON, so it is dropped before decoding. Lines
                // that fail to decode become Error events, and mapNotNull drops them, so one bad
                // line does not end the stream.
                val eventFlow = unparsedEventFlow
                    .filter { it != "[DONE]" }
                    .mapNotNull { parseEvent(it, this) }

                // Streamed text is forwarded as it arrives; the first event carrying usage ends the stream
                usage = eventFlow
                    .mapNotNull { event ->
                        event.choices.firstOrNull()?.delta?.content?.let { send(AiProviderEvent.Text(it)) }
                        // A non-null result makes firstOrNull stop collecting and cancel the
                        // upstream SSE flow. Any text in that same event is sent before the usage
                        // is returned.
                        getUsage(event)
                    }
                    .firstOrNull()

            } catch (ex: CancellationException) {
                // Rethrown so that cancellation by the collector is not reported as an Error and
                // no Complete is sent.
                throw ex
            } catch (ex: Exception) {
                // Any other failure, from the request or the flow, is reported, and the stream
                // still ends with Complete below.
                send(AiProviderEvent.Error(ex))
            }
            send(AiProviderEvent.Complete(usage))
        }

    /**
     * Takes the producer scope so that decode errors go into the same channel as the streamed
     * text.
     */
    private suspend fun parseEvent(line: String, channelFlow: ProducerScope<AiProviderEvent>): MistralEvent? {
        return try {
            json.decodeFromString<MistralEvent>(line.trim())
        } catch (ex: Exception) {
            channelFlow.send(AiProviderEvent.Error(RuntimeException("failed to parse Mistral event [$line]", ex)))
            null
        }
    }

    /**
     * Cached prompt tokens are split out of the prompt count. For example, 1000 prompt tokens with
     * 300 cached gives 700, then two zeros, then 300, then the completion count.
     */
    private fun getUsage(event: MistralEvent): AiUsage? {
        val usage = event.usage ?: return null
        return AiUsage(
            usage.prompt_tokens - usage.prompt_tokens_details.cached_tokens,
            0L,
            0L,
            usage.prompt_tokens_details.cached_tokens,
            usage.completion_tokens,
        )
    }

    /**
     * Failures are not caught here and reach the caller. The body is read as a string and decoded
     * with the provider's Json, and only the model ids are kept.
     */
    override suspend fun listModels(config: AiProviderConfig): List<String> {
        val response = httpClient.get("$baseUrl/v1/models") {
            header("Authorization", "Bearer ${config.requiredApiKey}")
        }
        return json.decodeFromString<MistralModelsResponse>(response.body<String>())
            .data
            .map { it.id }
    }


    /**
     * Checks only that both values are present, not that they are non-empty.
     */
    override fun isConfigComplete(config: AiProviderConfig): Boolean {
        return config.apiKey != null &&
                config.model != null
    }

    /**
     * Keeps message order and copies each text message with its role mapped to Mistral's role
     * string.
     */
    private fun AiConversation.toMistralRequest(
        model: String,
        stream: Boolean
    ): MistralRequest =
        MistralRequest(
            model = model,
            stream = stream,
            messages = messages.map { msg ->
                when (msg.content) {
                    is AiContent.Text -> MistralRequest.MistralMessage(
                        role = msg.role.toMistralRole(),
                        content = msg.content.text
                    )
                }
            }
        )

    private fun AiRole.toMistralRole(): String =
        when (this) {
            AiRole.USER -> "user"
            AiRole.ASSISTANT -> "assistant"
            AiRole.SYSTEM -> "system"
        }

}
