/*
 * Streams a chat completion from the DeepSeek HTTP API and turns it into provider events, and also
 * lists the models an API key can use. `stream` turns the conversation into a `DeepseekRequest`,
 * posts it as a server-sent-event stream and decodes each line with `parseEvent`. Text deltas are
 * sent as `Text` events, and `getUsage` turns the event that carries token counts into `AiUsage`.
 * A final `Complete` event ends every run that is not cancelled, with or without usage.
 */
package com.alravia.common_ai.provider.impl.deepseek

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiProviderEvent
import com.alravia.common_ai.provider.AiUsage
import com.alravia.common_ai.provider.impl.deepseek.http.DeepseekModelsResponse
import com.alravia.common_ai.provider.impl.deepseek.http.DeepseekRequest
import com.alravia.common_ai.provider.impl.deepseek.http.StreamingDeepSeekEvent
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

class DeepSeekAiProvider(
    private val baseUrl: String = "https://api.deepseek.com",
    private val streamingHttpClient: StreamingHttpClient,
    private val httpClient: HttpClient,
    private val json: Json,
) : AiProvider {

    override val id = "DeepSeek"
    override val apiDocumentationUrl = "https://platform.deepseek.com/api_keys"
    override val modelsDocumentationUrl = "https://api-docs.deepseek.com/quick_start/pricing"
    override val description = "Cloud"
    override val tip = "<html>Require an account by <a href='https://platform.deepseek.com'>DeepSeek</a>"
    override val providesUsageInfo = false

    override fun toString() = id

    override suspend fun stream(
        config: AiProviderConfig,
        conversation: AiConversation
    ): Flow<AiProviderEvent> = channelFlow {
        // Stays null if the stream ends or fails before any event carries usage, so `Complete`
        // then reports no usage.
        var usage: AiUsage? = null

        try {
            streamingHttpClient
                .streamSse {
                    method = HttpMethod.Post
                    url("$baseUrl/v1/chat/completions")
                    header("Authorization", "Bearer ${config.requiredApiKey}")
                    contentType(ContentType.Application.Json)
                    setBody(conversation.toDeepseekRequest(model = config.requiredModel, stream = true))
                }
                .mapNotNull { event -> parseEvent(event, this) }
                // Text deltas are forwarded as they arrive; the event carrying usage ends the stream
                .mapNotNull { e ->
                    e.choices.firstOrNull()?.delta?.content?.let { send(AiProviderEvent.Text(it)) }
                    // Returns null for events without usage, so `mapNotNull` drops them;
                    // `firstOrNull` stops collecting at the first event that has usage, which
                    // cancels the rest of the SSE stream.
                    getUsage(e)
                }
                .firstOrNull()
                ?.let { usage = it }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the collector stops the flow instead of being reported
            // as an `Error` event.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as HTTP or network errors or a missing required key or
            // model, becomes an `Error` event; the `Complete` below is still sent afterwards.
            send(AiProviderEvent.Error(exception = e))
        }

        send(AiProviderEvent.Complete(usage = usage))
    }


    /**
     * A line that fails to decode sends an `Error` but returns null, so the stream goes on with
     * the next line rather than failing.
     */
    suspend fun parseEvent(line: String, channelFlow: ProducerScope<AiProviderEvent>): StreamingDeepSeekEvent? = try {
        json.decodeFromString<StreamingDeepSeekEvent>(line.trim())
    } catch (e: Exception) {
        channelFlow.send(AiProviderEvent.Error(RuntimeException("failed to parse DeepSeek event [$line]", e)))
        null
    }

    /**
     * Splits prompt tokens into cached and uncached parts. For example, prompt_tokens 100 with
     * prompt_cache_hit_tokens 30 gives noCacheInputTokens 70 and cachedInputTokens 30; cache read
     * and created counts are reported as 0.
     */
    fun getUsage(event: StreamingDeepSeekEvent): AiUsage? {
        val usage = event.usage ?: return null
        return AiUsage(
            noCacheInputTokens = usage.prompt_tokens - usage.prompt_cache_hit_tokens,
            cacheReadInputTokens = 0,
            cacheCreatedInputTokens = 0,
            cachedInputTokens = usage.prompt_cache_hit_tokens,
            outputTokens = usage.completion_tokens,
        )
    }

    /**
     * Decoding or HTTP errors are not caught here and reach the caller.
     */
    override suspend fun listModels(config: AiProviderConfig): List<String> =
        httpClient.prepareRequest {
            method = HttpMethod.Get
            url("$baseUrl/v1/models")
            header("Authorization", "Bearer ${config.requiredApiKey}")
        }.execute { response ->
            val responseText = response.bodyAsText()
            val modelsResponse = json.decodeFromString<DeepseekModelsResponse>(responseText)
            modelsResponse.data.map { it.id }
        }

    /**
     * Only checks that the values are present; `stream` reads them through `requiredApiKey` and
     * `requiredModel`.
     */
    override fun isConfigComplete(config: AiProviderConfig): Boolean {
        return config.apiKey != null && config.model != null
    }

    private fun AiConversation.toDeepseekRequest(model: String, stream: Boolean): DeepseekRequest {
        // The `when` has one branch per `AiContent` kind and is used as a value, so adding a
        // content type makes this fail to compile until it is mapped.
        val deepseekMessages = messages.map { msg ->
            when (val content = msg.content) {
                is AiContent.Text -> DeepseekRequest.DeepseekMessage(
                    role = msg.role.toDeepseekRole(),
                    content = content.text,
                )
            }
        }
        return DeepseekRequest(
            model = model,
            stream = stream,
            messages = deepseekMessages,
        )
    }

    /**
     * Maps each `AiRole` to the role string that goes into the request messages.
     */
    private fun AiRole.toDeepseekRole(): String = when (this) {
        AiRole.USER -> "user"
        AiRole.ASSISTANT -> "assistant"
        AiRole.SYSTEM -> "system"
    }
}
