/*
 * A chat message pairs a role with its content, and text is the only content kind.
 */
package com.alravia.common_ai.conversation.message

data class AiMessage(val role: AiRole, val content: AiContent)

enum class AiRole { USER, ASSISTANT, SYSTEM }

sealed class AiContent {
    data class Text(val text: String) : AiContent()
}
