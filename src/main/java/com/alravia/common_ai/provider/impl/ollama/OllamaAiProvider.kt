/*
 * Adapts a local chat server's HTTP API to the AiProvider interface. The stream method posts the
 * conversation, built by toOllamaChatRequest and toOllamaRole, to /api/chat and turns each
 * newline-delimited JSON reply line into an AiProviderEvent sent through a channelFlow. Lines that
 * fail to parse become Error events without ending the stream. listModels reads /api/tags through
 * the plain HttpClient, while streaming goes through StreamingHttpClient. isConfigComplete checks
 * the endpoint and model that stream reads through requiredEndpointUrl and requiredModel.
 */
package com.alravia.common_ai.provider.impl.ollama

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiProviderEvent
import com.alravia.common_ai.provider.impl.ollama.http.OllamaChatMessage
import com.alravia.common_ai.provider.impl.ollama.http.OllamaChatRequest
import com.alravia.common_ai.provider.impl.ollama.http.OllamaEvent
import com.alravia.common_ai.provider.impl.ollama.http.OllamaModelsResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.json.Json

class OllamaAiProvider(
    private val streamingHttpClient: StreamingHttpClient,
    private val httpClient: HttpClient,
    private val json: Json
) : AiProvider {

    override val id = "Ollama"
    override val apiDocumentationUrl = "https://ollama.com"
    override val modelsDocumentationUrl: String = "https://ollama.com/library"
    override val description = "Can run locally"
    override val tip = "<html>Ollama can be <a href='https://ollama.com/'>installed</a> locally."
    override val providesUsageInfo = false

    override fun toString() = id

    override suspend fun stream(
        config: AiProviderConfig,
        conversation: AiConversation
    ): Flow<AiProviderEvent> =
        channelFlow {
            // The try covers both the request and the collection, so a failure at any point
            // becomes an Error event followed by Complete.
            try {
                val unparsedEventFlow = streamingHttpClient.streamNdjson {
                    method = HttpMethod.Post
                    url("${config.requiredEndpointUrl}/api/chat")
                    contentType(ContentType.Application.Json)

                    setBody(
                        conversation.toOllamaChatRequest(
                            model = config.requiredModel,
                            stream = true,
                            thinking = config.thinking
                        )
                    )
                }

                val eventFlow = unparsedEventFlow
                    .filter { it.isNotBlank() }
                    .mapNotNull { parseEvent(it, this@channelFlow) }

                // Each event is sent in arrival order, and send suspends while the collector is
                // busy.
                eventFlow
                    .map { send(it.toAiProviderEvent()) }
                    .collect()
            } catch (ex: CancellationException) {
                // Cancellation is rethrown so that a cancelled collector stops the flow instead of
                // receiving Error and Complete.
                throw ex
            } catch (ex: Exception) {
                send(AiProviderEvent.Error(ex))
            }
            // Complete is sent after a normal end and after a caught error, so the collector gets
            // a final event in both cases.
            send(AiProviderEvent.Complete(null))
        }

    private suspend fun parseEvent(
        line: String,
        channelFlow: ProducerScope<AiProviderEvent>
    ): OllamaEvent? {
        try {
            // Trimming removes surrounding whitespace, such as a trailing carriage return, before
            // decoding.
            return json.decodeFromString<OllamaEvent>(line.trim())
        } catch (ex: Exception) {
            channelFlow.send(AiProviderEvent.Error(RuntimeException("failed to parse Ollama event [$line]", ex)))
        }
        return null
    }

    override suspend fun listModels(config: AiProviderConfig): List<String> {
        val response = httpClient.get("${config.endpointUrl}/api/tags")
        return response.body<OllamaModelsResponse>().models.map { it.name }
    }

    override fun isConfigComplete(config: AiProviderConfig) =
        config.endpointUrl != null && config.model != null

    private fun AiConversation.toOllamaChatRequest(
        model: String,
        stream: Boolean,
        thinking: Int? = null
    ): OllamaChatRequest {
        // For example, null leaves think unset, 0 sends false, and 1 or 2 sends true.
        val think = when (thinking) {
            null -> null
            0 -> false
            else -> true
        }
        // thinking level 1 runs with a lower temperature
        val options = if (thinking == 1) OllamaChatRequest.OllamaOptions(0.3) else null
        // Messages keep their order; text is the only content kind handled here.
        val messages = messages.map { message ->
            when (val content = message.content) {
                is AiContent.Text -> OllamaChatMessage(message.role.toOllamaRole(), content.text)
            }
        }
        return OllamaChatRequest(model, messages, stream, think, options)
    }

    private fun AiRole.toOllamaRole() = when (this) {
        AiRole.USER -> "user"
        AiRole.ASSISTANT -> "assistant"
        AiRole.SYSTEM -> "system"
    }
}
