/*
 * End-to-end tests that run each provider over real HTTP on loopback against StandInAiServer,
 * which answers each model id with a fixed text rule. One server and one provider map serve every
 * test; both are created once and the server stops after all tests. The tests check the streamed
 * text and usage, the model lists, the Error that a refused request gives, the Subscription
 * payment gate, and that endpointUrl sends both calls to the server it names.
 */
package com.alravia.common_ai.provider

import com.alravia.common_ai.stubs.StandInAiServer
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertIs

/** Each provider's jobs, run over loopback against the stand-in server. */
class ProviderJobsTest {

    companion object {
        /**
         * Created once for the class, so server state such as subscribed keys carries over from
         * one test to the next.
         */
        private val server = StandInAiServer().start()
        private val providers = providersOn(CIO.create(), server.url)
        /**
         * The server's model ids in its map order, which each listModels must keep.
         */
        private val models = listOf("echo", "upper", "reverse")

        @JvmStatic
        @AfterAll
        fun stopServer() = server.stop()
    }

    @ParameterizedTest
    @ValueSource(strings = ["Claude", "AzureOpenAi", "DeepSeek", "Gemini", "Grok", "Mistral", "Ollama", "OpenAI", "Venice"])
    fun `stream gives the reply as Text and ends in Complete with the usage`(id: String) = runBlocking<Unit> {
        val provider = providers.getValue(id)
        // The reverse rule sends back the last user message, the quick brown fox, in reverse word
        // order.
        val events = provider.events(configFor(provider, server.url, "reverse"))

        assertEquals("fox brown quick the", events.text())
        assertFalse(events.any { it is AiProviderEvent.Error }, "$events")
        // Seven input words, of which the three before the last message were cached; four output words.
        val usage = when (id) {
            "Claude" -> AiUsage(4, 3, 0, 0, 4)
            "Ollama" -> null
            else -> AiUsage(4, 0, 0, 3, 4)
        }
        // The server reports 7 input words, 3 of them cached. Claude's service sends input_tokens
        // already less the cache (4) and cache reads 3. The others send a total of 7 with 3
        // cached, which is expected to become 4 uncached plus cachedInputTokens 3. Ollama reports
        // no usage.
        assertEquals(AiProviderEvent.Complete(usage), events.last())
    }

    @ParameterizedTest
    @ValueSource(strings = ["Claude", "AzureOpenAi", "DeepSeek", "Gemini", "Grok", "Mistral", "Ollama", "OpenAI", "Venice"])
    fun `listModels gives the service's models`(id: String) = runBlocking<Unit> {
        val provider = providers.getValue(id)
        // Azure's provider is expected to give an empty list, whatever models the server offers.
        val expected = if (id == "AzureOpenAi") emptyList() else models
        assertEquals(expected, provider.listModels(configFor(provider, server.url, "echo")))
    }

    @Test
    fun `Subscription is refused while unpaid and streams once its key is subscribed`() = runBlocking<Unit> {
        val provider = providers.getValue("Subscription")
        val config = configFor(provider, server.url, "upper", apiKey = "subscriber")

        // The key is not yet subscribed, so the server answers 402 and the stream is expected to
        // give Error, then Complete.
        val refused = provider.events(config)
        assertContains(assertIs<AiProviderEvent.Error>(refused.first()).exception.message!!, "402")
        assertEquals(AiProviderEvent.Complete(null), refused.last())
        // Unlike stream, listModels is expected to throw when the request is refused.
        assertFails { provider.listModels(config) }

        // This changes the shared server, so the key subscriber stays subscribed for every later
        // test.
        server.subscribe("subscriber")
        val events = provider.events(config)
        // The upper rule turns the quick brown fox into capitals; this service sends no usage,
        // hence Complete(null).
        assertEquals("THE QUICK BROWN FOX", events.text())
        assertEquals(AiProviderEvent.Complete(null), events.last())
        assertEquals(models, provider.listModels(config))
    }

    @ParameterizedTest
    @ValueSource(strings = ["Claude", "AzureOpenAi", "DeepSeek", "Gemini", "Grok", "Mistral", "Ollama", "OpenAI", "Venice"])
    fun `a refused request gives an Error with the status and body, then Complete`(id: String) = runBlocking<Unit> {
        val provider = providers.getValue(id)
        // The server has no model named unknown and answers 404 with an error JSON; the message
        // must carry both the status and that text.
        val events = provider.events(configFor(provider, server.url, "unknown"))

        // Exactly two events, so no Text may come before the Error.
        assertEquals(2, events.size, "$events")
        val message = assertIs<AiProviderEvent.Error>(events[0]).exception.message!!
        assertContains(message, "404")
        assertContains(message, "model 'unknown' not found")
        assertEquals(AiProviderEvent.Complete(null), events[1])
    }

    @ParameterizedTest
    @ValueSource(strings = ["Claude", "Venice"])
    fun `an endpoint URL takes both calls to that server`(id: String) = runBlocking<Unit> {
        // Nothing listens on the discard port, so a call that ignored endpointUrl would fail.
        val provider = providersOn(CIO.create(), "http://127.0.0.1:9").getValue(id)
        // configFor gives these two a null endpointUrl, so copy sets it here, while the
        // constructor url points at the dead port.
        val config = configFor(provider, server.url, "echo").copy(endpointUrl = server.url)

        assertEquals(models, provider.listModels(config))
        assertEquals("the quick brown fox", provider.events(config).text())
    }
}
