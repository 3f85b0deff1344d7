/*
 * An ordered list of messages that a provider sends as the chat history.
 */
package com.alravia.common_ai.conversation

import com.alravia.common_ai.conversation.message.AiMessage

data class AiConversation(val messages: List<AiMessage>)
