/*
 * Request body for an Azure OpenAI deployment. It has no model field, because the deployment in
 * the URL picks the model, and stream_options asks for usage in the stream; replies decode as the
 * shared chat-completion chunk.
 */
package com.alravia.common_ai.provider.impl.azure.openai.http

import com.alravia.common_ai.http.ChatCompletionEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

typealias AzureOpenAiEvent = ChatCompletionEvent

@Serializable
data class AzureOpenAiRequest(
    val stream: Boolean,
    @SerialName("stream_options") val streamOptions: AzureOpenAiStreamOptions,
    val messages: List<AzureMessage>,
) {
    @Serializable
    data class AzureOpenAiStreamOptions(@SerialName("include_usage") val includeUsage: Boolean)

    @Serializable
    data class AzureMessage(val role: String, val content: String)
}
