/*
 * Helpers shared by both test classes. They build the ten providers on any engine the way the
 * example does and make a complete config for each provider. They also hold a fixed three-message
 * conversation and shortcuts that collect a stream and join its text.
 */
package com.alravia.common_ai.provider

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiMessage
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.example.createProviders
import com.alravia.common_ai.provider.impl.azure.openai.AzureOpenAiAiProvider
import com.alravia.common_ai.provider.impl.ollama.OllamaAiProvider
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.json.Json

/**
 * These settings match the example's Json, so the tests encode and decode as the example does.
 */
val testJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

/** The ten providers by id, on a client joined as the example joins it. */
fun providersOn(engine: HttpClientEngine, url: String): Map<String, AiProvider> {
    val httpClient = HttpClient(engine) { install(ContentNegotiation) { json(testJson) } }
    // The map is keyed by provider id, and a repeated id would keep only the last provider.
    return createProviders(url, httpClient, testJson).associateBy { it.id }
}

/** A complete config for the provider against the server at url; Azure and Ollama take url from it. */
fun configFor(provider: AiProvider, url: String, model: String, apiKey: String = "key") = AiProviderConfig(
    apiKey = apiKey,
    model = model,
    endpointUrl = when (provider) {
        is AzureOpenAiAiProvider -> "$url/openai/deployments/$model/chat/completions?api-version=2024-10-21"
        is OllamaAiProvider -> url
        else -> null
    },
)

/** Two earlier messages of three words, then "the quick brown fox". */
val conversation = AiConversation(
    listOf(
        AiMessage(AiRole.USER, AiContent.Text("one two")),
        AiMessage(AiRole.ASSISTANT, AiContent.Text("three")),
        AiMessage(AiRole.USER, AiContent.Text("the quick brown fox")),
    ),
)

/**
 * toList collects the whole stream, so this returns only once the flow has ended, after Complete.
 */
suspend fun AiProvider.events(config: AiProviderConfig) = stream(config, conversation).toList()

/**
 * The pieces are joined with nothing between them, since each chunk after the first carries its
 * own leading space; Error and Complete events are skipped.
 */
fun List<AiProviderEvent>.text() = filterIsInstance<AiProviderEvent.Text>().joinToString("") { it.text }
