/*
 * Wire classes for the subscription service. The request sends roles as lower-case names and each
 * text wrapped in an object. Streamed events are picked by their type field, and the models list
 * is a bare array of apiId objects. Each event converts itself into an AiProviderEvent.
 */
package com.alravia.common_ai.provider.impl.subscription.http

import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiProviderEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DbsChatStreamRequest(
    val model: String,
    val input: List<InputItem>,
) {
    @Serializable
    data class InputItem(val role: Role, val content: TextContent) {
        @Serializable
        enum class Role {
            @SerialName("system") SYSTEM,
            @SerialName("user") USER,
            @SerialName("assistant") ASSISTANT,
        }

        @Serializable
        data class TextContent(val text: String)
    }
}

/** One streamed event of the subscription service: a piece of the reply's text, or an error. */
@Serializable
sealed class DbsStreamEvent {
    /**
     * kotlinx picks the subclass by the type field, which is its default class discriminator,
     * matched against each SerialName: {"type":"text","text":"ok"} decodes to Text.
     */
    abstract fun toAiProviderEvent(config: AiProviderConfig): AiProviderEvent

    @Serializable
    @SerialName("text")
    data class Text(val text: String) : DbsStreamEvent() {
        override fun toAiProviderEvent(config: AiProviderConfig) = AiProviderEvent.Text(text)
    }

    @Serializable
    @SerialName("error")
    data class Failure(val message: String) : DbsStreamEvent() {
        /**
         * The model name goes in front of the service's message, so the Error names which model
         * failed; a null model prints as null.
         */
        override fun toAiProviderEvent(config: AiProviderConfig) =
            AiProviderEvent.Error(RuntimeException("${config.model}: $message"))
    }
}

/** A model of the subscription, as the models list names it. */
@Serializable
data class AiModel(val apiId: String)
