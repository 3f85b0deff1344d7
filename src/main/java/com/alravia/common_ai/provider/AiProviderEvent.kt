/*
 * What a stream emits: pieces of reply text, a failure carried as a value, and a final Complete
 * holding usage or null.
 */
package com.alravia.common_ai.provider

sealed class AiProviderEvent {
    data class Text(val text: String) : AiProviderEvent()
    data class Error(val exception: Exception) : AiProviderEvent()
    data class Complete(val usage: AiUsage?) : AiProviderEvent()
}
