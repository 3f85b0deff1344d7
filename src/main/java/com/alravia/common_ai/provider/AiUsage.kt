/*
 * Token counts for one reply, with the input split by cache use as each service reports it.
 */
package com.alravia.common_ai.provider

data class AiUsage(
    val noCacheInputTokens: Long,
    val cacheReadInputTokens: Long,
    val cacheCreatedInputTokens: Long,
    val cachedInputTokens: Long,
    val outputTokens: Long,
)
