/*
 * Command-line host for the library. It builds the ten providers over one Ktor CIO client, picks
 * the one whose id matches the first argument, and fills an AiProviderConfig from the arguments
 * and the environment. It then prints whether that config is complete and what the model list
 * gives, or why it failed. Last, it streams the reply to a one-message conversation, printing Text
 * as it arrives and the usage at Complete. The tests build their providers through the same
 * createProviders, so a provider added here is tested too.
 */
package com.alravia.common_ai.example

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiMessage
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiProviderEvent
import com.alravia.common_ai.provider.impl.anthropic.AnthropicAiProvider
import com.alravia.common_ai.provider.impl.azure.openai.AzureOpenAiAiProvider
import com.alravia.common_ai.provider.impl.deepseek.DeepSeekAiProvider
import com.alravia.common_ai.provider.impl.gemini.GeminiAiProvider
import com.alravia.common_ai.provider.impl.grok.GrokAiProvider
import com.alravia.common_ai.provider.impl.mistral.MistralAiProvider
import com.alravia.common_ai.provider.impl.ollama.OllamaAiProvider
import com.alravia.common_ai.provider.impl.openai.OpenAiAiProvider
import com.alravia.common_ai.provider.impl.subscription.SubscriptionAiProvider
import com.alravia.common_ai.provider.impl.venice.VeniceAiProvider
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/** The ten providers on one StreamingHttpClient, each sending to url unless its config names another. */
fun createProviders(url: String, httpClient: HttpClient, json: Json): List<AiProvider> {
    // Every provider shares this one wrapper, and through it the single HttpClient and its JSON
    // setup; closing that client in main ends them all.
    val streamingHttpClient = StreamingHttpClient(httpClient)
    // Azure OpenAI and Ollama take no url argument and read their address from the config's
    // endpointUrl instead, which is why main sets endpointUrl only for them.
    return listOf(
        AnthropicAiProvider(url, streamingHttpClient, httpClient, json),
        AzureOpenAiAiProvider(streamingHttpClient, json),
        DeepSeekAiProvider(url, streamingHttpClient, httpClient, json),
        GeminiAiProvider(url, streamingHttpClient, httpClient, json),
        GrokAiProvider(url, streamingHttpClient, httpClient, json),
        MistralAiProvider(url, streamingHttpClient, httpClient, json),
        OllamaAiProvider(streamingHttpClient, httpClient, json),
        OpenAiAiProvider(url, streamingHttpClient, httpClient, json),
        SubscriptionAiProvider(url, streamingHttpClient, httpClient, json),
        VeniceAiProvider(url, streamingHttpClient, httpClient, json),
    )
}

/**
 * Does what a host does: wires the ten providers to one client, then for the provider named lists
 * its models and streams its reply to the prompt.
 * Arguments: provider id, URL, model, prompt words. The key comes from AI_API_KEY; AI_THINKING and
 * AI_TEMPERATURE are optional.
 */
fun main(args: Array<String>) = runBlocking {
    // With fewer than four arguments there would be no prompt, so this fails with the usage line
    // before any client is built.
    require(args.size >= 4) { "arguments: <provider id> <url> <model> <prompt words...>" }
    // Destructuring takes only the first three elements; the rest are prompt words, joined below.
    val (providerId, url, model) = args
    // ignoreUnknownKeys lets the event classes model only the fields they read. explicitNulls =
    // false leaves null fields, such as an unset thinking block, out of encoded bodies, and reads
    // absent fields as null.
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    // Any typed body sent or read through this client uses the same Json settings as the providers
    // get directly.
    val httpClient = HttpClient(CIO) { install(ContentNegotiation) { json(json) } }
    val providers = createProviders(url, httpClient, json)
    // An unknown id fails here and prints every id the providers report.
    val provider = providers.firstOrNull { it.id == providerId }
        ?: error("unknown provider $providerId; one of ${providers.map { it.id }}")
    // endpointUrl gets url only for Azure and Ollama, since the others already got url in their
    // constructor. thinking and temperature stay null when their variables are unset, and a value
    // that is not a number throws NumberFormatException here.
    val config = AiProviderConfig(
        apiKey = System.getenv("AI_API_KEY"),
        model = model,
        endpointUrl = url.takeIf { provider is AzureOpenAiAiProvider || provider is OllamaAiProvider },
        thinking = System.getenv("AI_THINKING")?.toInt(),
        temperature = System.getenv("AI_TEMPERATURE")?.toDouble(),
    )
    val prompt = args.drop(3).joinToString(" ")
    val conversation = AiConversation(listOf(AiMessage(AiRole.USER, AiContent.Text(prompt))))

    println("config complete: ${provider.isConfigComplete(config)}")
    // runCatching keeps a failed model list, such as a refused key, from ending the run before the
    // stream is tried.
    println("models: " + runCatching { provider.listModels(config) }.getOrElse { "failed: $it" })
    // As the tests expect, a refused request comes as an Error event followed by Complete rather
    // than as a thrown exception, so collect returns normally in both cases.
    provider.stream(config, conversation).collect { event ->
        when (event) {
            is AiProviderEvent.Text -> print(event.text)
            is AiProviderEvent.Error -> println("\nError: ${event.exception}")
            is AiProviderEvent.Complete -> println("\nComplete, usage: ${event.usage}")
        }
    }
    // This releases the CIO engine's connections and threads, and it runs only when everything
    // above returned without throwing.
    httpClient.close()
}
