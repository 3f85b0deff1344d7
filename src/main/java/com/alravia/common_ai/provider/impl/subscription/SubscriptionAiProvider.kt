/*
 * Implements an AI provider against a vendor HTTP API. stream posts the conversation as a JSON
 * chat request and turns each server-sent event into provider events, while listModels fetches the
 * model list with a GET request. Both calls send the configured API key in an X-API-Key header to
 * paths under baseUrl. Conversation messages become request input items through toDbsRequest,
 * toDbsInputItem and toDbsRole.
 */
package com.alravia.common_ai.provider.impl.subscription

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiMessage
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiProviderEvent
import com.alravia.common_ai.provider.impl.subscription.http.AiModel
import com.alravia.common_ai.provider.impl.subscription.http.DbsChatStreamRequest
import com.alravia.common_ai.provider.impl.subscription.http.DbsStreamEvent
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

class SubscriptionAiProvider(
    private val baseUrl: String = "https://vendor.example",
    private val streamingHttpClient: StreamingHttpClient,
    private val httpClient: HttpClient,
    private val json: Json,
) : AiProvider {

    override val id: String = "Subscription"
    override val apiDocumentationUrl: String = "https://vendor.example/documentation/"
    override val modelsDocumentationUrl: String = apiDocumentationUrl
    override val description: String = "by Example Vendor"
    override val tip: String = "<html>Purchase an <a href='https://vendor.example/purchase.html#ai'>AI subscription</a>."
    override val providesUsageInfo: Boolean = false

    override fun toString(): String = id

    /**
     * Uses channelFlow so that parseEvent and the map step can both send into the same producer
     * scope. Events are emitted in the order the server-sent events arrive.
     */
    override suspend fun stream(
        config: AiProviderConfig,
        conversation: AiConversation
    ): Flow<AiProviderEvent> = channelFlow {
        try {
            streamingHttpClient
                .streamSse {
                    method = HttpMethod.Post
                    url("$baseUrl/ai/v1/chat")
                    header("X-API-Key", config.requiredApiKey)
                    contentType(ContentType.Application.Json)
                    setBody(conversation.toDbsRequest(config.requiredModel))
                }
                .mapNotNull {
                    parseEvent(it, this)
                }
                .map { event ->
                    send(event.toAiProviderEvent(config))
                }
                .collect()
        } catch (e: CancellationException) {
            // Rethrows cancellation so that a cancelled collector stops the flow instead of
            // receiving an Error event and a Complete event.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as an HTTP, network or event-conversion error, becomes one
            // Error event, and execution then falls through to Complete.
            send(AiProviderEvent.Error(e))
        }

        // Complete(null) is sent after a normal finish and also after a caught failure. A failed
        // stream therefore ends with Error followed by Complete. Cancellation skips this line.
        send(AiProviderEvent.Complete(null))
    }

    private fun AiConversation.toDbsRequest(modelId: String): DbsChatStreamRequest {
        return DbsChatStreamRequest(
            model = modelId,
            input = messages.map { it.toDbsInputItem() }
        )
    }

    private fun AiMessage.toDbsInputItem(): DbsChatStreamRequest.InputItem {
        val role = role.toDbsRole()
        return when (val content = content) {
            is AiContent.Text -> DbsChatStreamRequest.InputItem(
                role = role,
                content = DbsChatStreamRequest.InputItem.TextContent(text = content.text)
            )
        }
    }

    /**
     * Maps each of the three roles one-to-one onto the request's role values.
     */
    private fun AiRole.toDbsRole(): DbsChatStreamRequest.InputItem.Role {
        return when (this) {
            AiRole.SYSTEM -> DbsChatStreamRequest.InputItem.Role.SYSTEM
            AiRole.USER -> DbsChatStreamRequest.InputItem.Role.USER
            AiRole.ASSISTANT -> DbsChatStreamRequest.InputItem.Role.ASSISTANT
        }
    }

    // Unparseable events are reported on the channel and skipped.
    private suspend fun parseEvent(data: String, channelFlow: ProducerScope<AiProviderEvent>): DbsStreamEvent? {
        try {
            // Trimming removes whitespace around the event data before it is decoded as JSON.
            return json.decodeFromString<DbsStreamEvent>(data.trim())
        } catch (e: Exception) {
            channelFlow.send(AiProviderEvent.Error(RuntimeException("failed to parse event [$data]", e)))
        }
        return null
    }

    /**
     * The body is read as text inside execute and then decoded as a JSON array of AiModel. The
     * result holds the apiId of each model in the server's order. Unlike stream, any HTTP or
     * decoding failure is thrown to the caller.
     */
    override suspend fun listModels(config: AiProviderConfig): List<String> {
        val response = httpClient
            .prepareGet {
                url("$baseUrl/ai/v1/models")
                header("X-API-Key", config.requiredApiKey)
            }
            .execute { httpResponse ->
                httpResponse.bodyAsText()
            }
        val models = json.decodeFromString(ListSerializer(AiModel.serializer()), response)
        return models.map { it.apiId }
    }

    override fun isConfigComplete(config: AiProviderConfig): Boolean {
        // For example, an apiKey of "  " returns false because a blank key counts as missing. A
        // set model with a non-blank key returns true.
        return !config.apiKey.isNullOrBlank() && config.model != null
    }
}
