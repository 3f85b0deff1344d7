/*
 * DeepSeek's chat request, with only the model, the stream flag and the messages; its chunks and
 * its model list reuse the shared OpenAI-compatible classes.
 */
package com.alravia.common_ai.provider.impl.deepseek.http

import com.alravia.common_ai.http.ChatCompletionEvent
import com.alravia.common_ai.http.ModelsResponse
import kotlinx.serialization.Serializable

typealias StreamingDeepSeekEvent = ChatCompletionEvent
typealias DeepseekModelsResponse = ModelsResponse

@Serializable
data class DeepseekRequest(
    val model: String,
    val stream: Boolean,
    val messages: List<DeepseekMessage>,
) {
    @Serializable
    data class DeepseekMessage(val role: String, val content: String)
}
