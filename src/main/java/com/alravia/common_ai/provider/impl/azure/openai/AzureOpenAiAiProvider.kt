/*
 * Streams a chat conversation to an Azure OpenAI chat-completions endpoint as server-sent events
 * and turns the reply into provider events. stream() converts the conversation into a streaming
 * request that asks for usage data, posts it, and parses each non-blank event line as JSON. Text
 * deltas go out as Text events, and the first event that carries usage ends collection and becomes
 * the usage figures. Lines that fail to parse and request failures are sent as Error events. A
 * Complete event always follows unless the flow is cancelled.
 */
package com.alravia.common_ai.provider.impl.azure.openai

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiProviderEvent
import com.alravia.common_ai.provider.AiUsage
import com.alravia.common_ai.provider.impl.azure.openai.http.AzureOpenAiEvent
import com.alravia.common_ai.provider.impl.azure.openai.http.AzureOpenAiRequest
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.json.Json

class AzureOpenAiAiProvider(
    private val streamingHttpClient: StreamingHttpClient,
    private val json: Json,
) : AiProvider {

    override val id: String = "AzureOpenAi"

    override val apiDocumentationUrl: String =
        "https://learn.microsoft.com/en-us/azure/api-management/api-management-authenticate-authorize-azure-openai"

    override val modelsDocumentationUrl: String =
        "https://learn.microsoft.com/en-us/azure/api-management/api-management-authenticate-authorize-azure-openai"

    override val description: String = "Cloud"

    override val tip: String =
        "<html>Require an account by <a href='https://portal.azure.com'>Azure OpenAI</a>." +
            "<br>Sample Endpoint URL: https://sample.openai.azure.com/openai/deployments/{deployment-name}/chat/completions?api-version=2024-10-21"

    override val providesUsageInfo: Boolean = true

    override fun toString(): String = id

    override suspend fun stream(
        config: AiProviderConfig,
        conversation: AiConversation,
    ): Flow<AiProviderEvent> = channelFlow {
        // Stays null if the stream ends without a usage event or fails first, so Complete then
        // carries null usage.
        var usage: AiUsage? = null
        try {
            streamingHttpClient
                .streamSse {
                    method = HttpMethod.Post
                    url(config.requiredEndpointUrl)
                    header("Authorization", "Bearer ${config.requiredApiKey}")
                    contentType(ContentType.Application.Json)
                    setBody(
                        conversation
                            .toAzureOpenAiRequest(),
                    )
                }
                .filter { it.isNotBlank() }
                .mapNotNull { rawEvent -> parseEvent(rawEvent, this) }
                // Content chunks are forwarded; the first event carrying usage ends the stream.
                .mapNotNull { event ->
                    if (event.usage != null) {
                        // A non-null result here lets firstOrNull return, which stops collecting
                        // and so stops reading the HTTP stream.
                        getUsage(event)
                    } else {
                        // A chunk with no choices or no delta content still sends a Text event,
                        // with an empty string.
                        send(
                            AiProviderEvent.Text(event.choices.lastOrNull()?.delta?.content ?: ""),
                        )
                        // Returning null keeps firstOrNull waiting for the next event.
                        null
                    }
                }
                .firstOrNull()
                .also { usage = it }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation ends the flow instead of being reported as an Error
            // followed by Complete.
            throw e
        } catch (e: Exception) {
            // Execution falls through, so Complete is still sent after the error.
            send(AiProviderEvent.Error(e))
        }

        send(AiProviderEvent.Complete(usage = usage))
    }

    internal suspend fun parseEvent(
        line: String,
        channelFlow: ProducerScope<AiProviderEvent>,
    ): AzureOpenAiEvent? =
        try {
            json.decodeFromString<AzureOpenAiEvent>(line.trim())
        } catch (e: Exception) {
            // A bad line does not end the stream: the error is reported, and the null return makes
            // the caller's mapNotNull drop the line.
            channelFlow.send(
                AiProviderEvent.Error(
                    RuntimeException("failed to parse Azure OpenAI event [$line]", e),
                ),
            )
            null
        }

    internal fun getUsage(event: AzureOpenAiEvent): AiUsage? {
        val usage = event.usage ?: return null
        // For example, with prompt_tokens 100, cached_tokens 30 and completion_tokens 20, this
        // gives 70 uncached input, 30 cached input and 20 output tokens. The cache read and create
        // counts are always zero because this event has no fields for them.
        return AiUsage(
            noCacheInputTokens = usage.prompt_tokens - usage.prompt_tokens_details.cached_tokens,
            cacheReadInputTokens = 0,
            cacheCreatedInputTokens = 0,
            cachedInputTokens = usage.prompt_tokens_details.cached_tokens,
            outputTokens = usage.completion_tokens,
        )
    }

    override suspend fun listModels(config: AiProviderConfig): List<String> {
        return emptyList()
    }

    override fun isConfigComplete(config: AiProviderConfig): Boolean {
        // Only checks that both values are set, not that they are valid.
        return config.apiKey != null && config.endpointUrl != null
    }

    private fun AiConversation.toAzureOpenAiRequest(
        stream: Boolean = true
    ): AzureOpenAiRequest {
        // Setting includeUsage asks the service to send the usage-bearing event that stream()
        // waits for to finish collecting.
        return AzureOpenAiRequest(
            stream = stream,
            streamOptions = AzureOpenAiRequest.AzureOpenAiStreamOptions(includeUsage = true),
            messages =
                messages.map { msg ->
                    when (val content = msg.content) {
                        is AiContent.Text ->
                            AzureOpenAiRequest.AzureMessage(
                                role = msg.role.toAzureRole(),
                                content = content.text,
                            )
                    }
                },
        )
    }

    private fun AiRole.toAzureRole(): String =
        when (this) {
            AiRole.SYSTEM -> "system"
            AiRole.USER -> "user"
            AiRole.ASSISTANT -> "assistant"
        }
}
