/*
 * Settings a provider reads for one call. Every field is optional, and the required getters turn a
 * missing value into an IllegalStateException with a readable message.
 */
package com.alravia.common_ai.provider

data class AiProviderConfig(
    val apiKey: String? = null,
    val model: String? = null,
    val endpointUrl: String? = null,
    val thinking: Int? = null,
    val temperature: Double? = null,
) {
    val requiredApiKey: String get() = checkNotNull(apiKey) { "API key is not set" }
    val requiredModel: String get() = checkNotNull(model) { "model is not set" }
    val requiredEndpointUrl: String get() = checkNotNull(endpointUrl) { "endpoint URL is not set" }
}
