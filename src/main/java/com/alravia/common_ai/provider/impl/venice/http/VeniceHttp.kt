/*
 * Venice's chat request, with stream_options asking for usage and an optional temperature. Chunks
 * reuse the shared class, while the models list has its own class that holds only ids.
 */
package com.alravia.common_ai.provider.impl.venice.http

import com.alravia.common_ai.http.ChatCompletionEvent
import kotlinx.serialization.Serializable

typealias VeniceEvent = ChatCompletionEvent

@Serializable
data class VeniceRequest(
    val model: String,
    val stream: Boolean,
    val stream_options: VeniceStreamOptions,
    val messages: List<VeniceMessage>,
    val temperature: Double?,
) {
    @Serializable
    data class VeniceStreamOptions(val include_usage: Boolean)

    @Serializable
    data class VeniceMessage(val role: String, val content: String)
}

@Serializable
data class VeniceModelsResponse(val data: List<VeniceModel>) {
    @Serializable
    data class VeniceModel(val id: String)
}
