/*
 * Unit tests of the providers' parsing and request building, with Ktor's MockEngine answering
 * every request with a fixed body and recording what was sent. They check that a line that can't
 * be parsed gives an Error without ending the stream, and that Grok keeps reading after a usage
 * chunk. They also check how each thinking level maps into the request body, which config values
 * isConfigComplete needs, and the messages of the required getters.
 */
package com.alravia.common_ai.provider

import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.Arguments
import org.junit.jupiter.params.provider.CsvSource
import org.junit.jupiter.params.provider.MethodSource
import org.junit.jupiter.params.provider.ValueSource
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs

/** The rules that the providers' jobs rest on, with MockEngine as the transport. */
class ProviderRulesTest {

    /**
     * JUnit's default lifecycle makes a new instance for each test method, so each test sees only
     * the bodies it caused, and single() below relies on that.
     */
    private val requestBodies = mutableListOf<String>()

    /** The ten providers, each answered with body and recording the requests it sends. */
    private fun providersAnswering(body: String) = providersOn(
        MockEngine { request ->
            requestBodies += request.body.toByteArray().decodeToString()
            // respond defaults to status 200, so every request succeeds with this same body;
            // MockEngine makes no network call, so the host name never matters.
            respond(body)
        },
        "http://stand-in",
    )

    companion object {
        /** One streamed line of each service's wire format that carries the text "ok". */
        private val okLines = mapOf(
            "Claude" to """data: {"type":"content_block_delta","delta":{"type":"text_delta","text":"ok"}}""",
            "OpenAI" to """data: {"type":"response.output_text.delta","delta":"ok"}""",
            "Gemini" to """data: {"candidates":[{"content":{"role":"model","parts":[{"text":"ok"}]}}]}""",
            "Ollama" to """{"message":{"role":"assistant","content":"ok"},"done":false}""",
            "Subscription" to """data: {"type":"text","text":"ok"}""",
        ) + listOf("AzureOpenAi", "DeepSeek", "Grok", "Mistral", "Venice")
            .associateWith { """data: {"choices":[{"delta":{"content":"ok"}}]}""" }

        // Each row gives a provider id, a thinking level, the fragments the body must contain and
        // a key it must not contain. For example, Claude at level 2 asks for max_tokens 16000 with
        // a budget of 8000, and with null sends max_tokens 1024 and no thinking. Gemini at 0 still
        // sends a budget of 0, OpenAI at 4 sends no reasoning, and Ollama keeps the 0.3
        // temperature only at level 1.
        @JvmStatic
        fun thinkingLevels() = listOf(
            Arguments.of("Claude", 2, listOf("\"max_tokens\":16000", "\"thinking\":{\"type\":\"enabled\",\"budget_tokens\":8000}"), null),
            Arguments.of("Claude", null, listOf("\"max_tokens\":1024"), "thinking"),
            Arguments.of("Gemini", 3, listOf("\"generationConfig\":{\"thinkingConfig\":{\"thinkingBudget\":32000}}"), null),
            Arguments.of("Gemini", 0, listOf("\"thinkingBudget\":0"), null),
            Arguments.of("Gemini", null, emptyList<String>(), "generationConfig"),
            Arguments.of("Grok", 1, listOf("\"reasoning_effort\":\"low\""), null),
            Arguments.of("Grok", null, emptyList<String>(), "reasoning_effort"),
            Arguments.of("OpenAI", 3, listOf("\"reasoning\":{\"effort\":\"high\"}"), null),
            Arguments.of("OpenAI", 4, emptyList<String>(), "reasoning"),
            Arguments.of("Ollama", 1, listOf("\"think\":true", "\"options\":{\"temperature\":0.3}"), null),
            Arguments.of("Ollama", 2, listOf("\"think\":true"), "options"),
            Arguments.of("Ollama", 0, listOf("\"think\":false"), "options"),
            Arguments.of("Ollama", null, emptyList<String>(), "think"),
        )
    }

    @ParameterizedTest
    @ValueSource(strings = ["Claude", "AzureOpenAi", "DeepSeek", "Gemini", "Grok", "Mistral", "Ollama", "OpenAI", "Subscription", "Venice"])
    fun `a line that can't be parsed gives an Error and the stream goes on`(id: String) = runBlocking<Unit> {
        val line = okLines.getValue(id)
        // The broken line gets the same prefix as the good one, so the SSE providers see it as a
        // payload and Ollama sees it as a plain NDJSON line.
        val prefix = if (line.startsWith("data: ")) "data: " else ""
        // For Claude the body is data: {broken, a newline, then the Claude line and a newline.
        val provider = providersAnswering("$prefix{broken\n$line\n").getValue(id)

        val events = provider.events(configFor(provider, "http://stand-in", "echo"))
        // The Error must quote the line that failed, and the good line after it must still give
        // its Text.
        assertContains(assertIs<AiProviderEvent.Error>(events[0]).exception.message!!, "{broken")
        assertEquals(listOf(AiProviderEvent.Text("ok"), AiProviderEvent.Complete(null)), events.drop(1))
    }

    @Test
    fun `Grok goes on streaming text after a chunk that carries usage`() = runBlocking<Unit> {
        // Here usage comes in the same chunk as the text, with 5 prompt tokens, 2 of them cached,
        // and 1 completion token.
        val usage = """"usage":{"prompt_tokens":5,"completion_tokens":1,"prompt_tokens_details":{"cached_tokens":2}}"""
        val provider = providersAnswering(
            "data: {\"choices\":[{\"delta\":{\"content\":\"o\"}}],$usage}\n${okLines.getValue("Grok")}\n",
        ).getValue("Grok")

        val events = provider.events(configFor(provider, "http://stand-in", "echo"))
        // The "o" from the usage chunk and the "ok" from the next line give "ook", so reading must
        // not stop at the first usage.
        assertEquals("ook", events.text())
        // 5 prompt tokens less 2 cached gives 3 uncached, with the 2 as cachedInputTokens and 1
        // output token.
        assertEquals(AiProviderEvent.Complete(AiUsage(3, 0, 0, 2, 1)), events.last())
    }

    @ParameterizedTest
    @MethodSource("thinkingLevels")
    fun `thinking levels map into the request`(id: String, thinking: Int?, sent: List<String>, notSent: String?) = runBlocking<Unit> {
        // An empty body streams no lines, so only the request that was sent matters here.
        val provider = providersAnswering("").getValue(id)
        // The events are collected only so that the request is sent; they are not checked.
        provider.events(configFor(provider, "http://stand-in", "echo").copy(thinking = thinking))

        // single() also fails if the provider sent more than one request.
        val body = requestBodies.single()
        sent.forEach { assertContains(body, it) }
        // Matching the key with its quotes means "thinking" doesn't match longer keys such as
        // thinkingConfig, so only the field itself counts.
        notSent?.let { assertFalse(body.contains("\"$it\""), body) }
    }

    @ParameterizedTest
    @CsvSource(
        "Claude, apiKey model", "AzureOpenAi, apiKey endpointUrl", "DeepSeek, apiKey model", "Gemini, apiKey model",
        "Grok, apiKey model", "Mistral, apiKey model", "Ollama, model endpointUrl", "OpenAI, apiKey model",
        "Subscription, apiKey model", "Venice, apiKey model",
    )
    /**
     * needs lists the config fields whose absence must make the config incomplete; each is removed
     * from a full config one at a time.
     */
    fun `isConfigComplete needs each value that stream needs`(id: String, needs: String) {
        val provider = providersAnswering("").getValue(id)
        // With every field set, each provider must first answer true before any field is removed.
        val full = AiProviderConfig(apiKey = "key", model = "echo", endpointUrl = "http://stand-in")

        assertEquals(true, provider.isConfigComplete(full))
        assertEquals("apiKey" !in needs, provider.isConfigComplete(full.copy(apiKey = null)), "without apiKey")
        assertEquals("model" !in needs, provider.isConfigComplete(full.copy(model = null)), "without model")
        assertEquals("endpointUrl" !in needs, provider.isConfigComplete(full.copy(endpointUrl = null)), "without endpointUrl")
        // Only Subscription also refuses a blank key.
        assertEquals(id != "Subscription", provider.isConfigComplete(full.copy(apiKey = " ")), "with a blank apiKey")
    }

    @Test
    fun `required values fail with a message when unset`() {
        // Every field of an empty config is null, so each getter throws an IllegalStateException
        // from checkNotNull with its own message.
        val config = AiProviderConfig()
        assertEquals("API key is not set", assertFailsWith<IllegalStateException> { config.requiredApiKey }.message)
        assertEquals("model is not set", assertFailsWith<IllegalStateException> { config.requiredModel }.message)
        assertEquals("endpoint URL is not set", assertFailsWith<IllegalStateException> { config.requiredEndpointUrl }.message)
    }
}
