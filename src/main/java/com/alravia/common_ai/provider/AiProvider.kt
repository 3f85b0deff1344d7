/*
 * The contract each service integration fulfils: an id and descriptive strings for display, plus
 * streaming a reply, listing the models and checking that a config holds what stream needs.
 */
package com.alravia.common_ai.provider

import com.alravia.common_ai.conversation.AiConversation
import kotlinx.coroutines.flow.Flow

interface AiProvider {
    val id: String
    val apiDocumentationUrl: String
    val modelsDocumentationUrl: String
    val description: String
    val tip: String
    val providesUsageInfo: Boolean

    /**
     * Streams the reply to the conversation as Text and Error events, always ending with Complete.
     */
    suspend fun stream(config: AiProviderConfig, conversation: AiConversation): Flow<AiProviderEvent>

    suspend fun listModels(config: AiProviderConfig): List<String>

    fun isConfigComplete(config: AiProviderConfig): Boolean
}
