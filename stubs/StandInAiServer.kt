/*
 * A stand-in for the servers of the AI services that the providers talk to, for the tests and the
 * example: it is not a model. Each named model is a plain rule applied to the conversation's last
 * user message, and the reply is streamed one word a chunk in each service's own wire format, on
 * the paths that the providers call. It prints every request it receives.
 */
package com.alravia.common_ai.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** The stand-in's models: each turns the last user message into the reply. */
val STAND_IN_MODELS: Map<String, (String) -> String> = linkedMapOf(
    "echo" to { text -> text },
    "upper" to { text -> text.uppercase() },
    "reverse" to { text -> words(text).reversed().joinToString(" ") },
)

private fun words(text: String) = text.split(Regex("\\s+")).filter { it.isNotEmpty() }

/** The wire formats that the stand-in speaks, one for each kind of service. */
private enum class Wire { ANTHROPIC, RESPONSES, CHAT_COMPLETIONS, GEMINI, OLLAMA, SUBSCRIPTION }

/** How a service sends its key. */
private enum class KeyIn { X_API_KEY, BEARER, X_API_KEY_OR_BEARER, GEMINI, NONE }

private class Tokens(val input: Int, val cached: Int, val output: Int)

class StandInAiServer(port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val subscribedKeys = ConcurrentHashMap.newKeySet<String>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Marks a key as holding a paid subscription; until then the Subscription service refuses it. */
    fun subscribe(key: String) {
        subscribedKeys += key
    }

    fun start(): StandInAiServer = apply {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString()
        println("${exchange.requestMethod} ${exchange.requestURI} $body")
        val post = exchange.requestMethod == "POST"
        val request = if (post) Json.parseToJsonElement(body).jsonObject else null
        val model = request?.get("model")?.jsonPrimitive?.content
        val deployment = Regex("/openai/deployments/([^/]+)/chat/completions").matchEntire(path)?.groupValues?.get(1)
        val geminiModel = Regex("/v1beta/models/([^/]+):streamGenerateContent").matchEntire(path)?.groupValues?.get(1)

        val (wire, keyIn, routeModel) = when {
            post && path == "/v1/messages" -> Triple(Wire.ANTHROPIC, KeyIn.X_API_KEY, model)
            post && path == "/v1/responses" -> Triple(Wire.RESPONSES, KeyIn.BEARER, model)
            post && (path == "/v1/chat/completions" || path == "/api/v1/chat/completions") ->
                Triple(Wire.CHAT_COMPLETIONS, KeyIn.BEARER, model)
            post && deployment != null -> Triple(Wire.CHAT_COMPLETIONS, KeyIn.BEARER, deployment)
            post && geminiModel != null -> Triple(Wire.GEMINI, KeyIn.GEMINI, geminiModel)
            post && path == "/api/chat" -> Triple(Wire.OLLAMA, KeyIn.NONE, model)
            post && path == "/ai/v1/chat" -> Triple(Wire.SUBSCRIPTION, KeyIn.X_API_KEY, model)
            !post && path == "/v1/models" -> Triple(Wire.CHAT_COMPLETIONS, KeyIn.X_API_KEY_OR_BEARER, null)
            !post && path == "/api/v1/models" -> Triple(Wire.CHAT_COMPLETIONS, KeyIn.BEARER, null)
            !post && path == "/v1beta/models" -> Triple(Wire.GEMINI, KeyIn.GEMINI, null)
            !post && path == "/api/tags" -> Triple(Wire.OLLAMA, KeyIn.NONE, null)
            !post && path == "/ai/v1/models" -> Triple(Wire.SUBSCRIPTION, KeyIn.X_API_KEY, null)
            else -> return error(exchange, 404, "no route for ${exchange.requestMethod} $path")
        }

        val headers = exchange.requestHeaders
        val bearer = headers.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
        val key = when (keyIn) {
            KeyIn.X_API_KEY -> headers.getFirst("X-API-Key")
            KeyIn.BEARER -> bearer
            KeyIn.X_API_KEY_OR_BEARER -> headers.getFirst("X-API-Key") ?: bearer
            KeyIn.GEMINI -> exchange.requestURI.rawQuery.orEmpty().split("&")
                .firstOrNull { it.startsWith("key=") }?.let { URLDecoder.decode(it.removePrefix("key="), Charsets.UTF_8) }
                ?: headers.getFirst("x-goog-api-key")
            KeyIn.NONE -> null
        }
        val ids = STAND_IN_MODELS.keys.toList()
        when {
            // Any key that is not blank is accepted, while the real services reject keys they did
            // not issue with an error status.
            keyIn != KeyIn.NONE && key.isNullOrBlank() -> error(exchange, 401, "missing API key")
            wire == Wire.SUBSCRIPTION && key !in subscribedKeys -> error(exchange, 402, "no paid subscription for this key")
            !post -> send(exchange, 200, "application/json", toJson(when (wire) {
                Wire.GEMINI -> mapOf("models" to ids.map { mapOf("name" to "models/$it") })
                Wire.OLLAMA -> mapOf("models" to ids.map { mapOf("name" to it) })
                Wire.SUBSCRIPTION -> ids.map { mapOf("apiId" to it) }
                else -> mapOf("data" to ids.map { mapOf("id" to it) })
            }).toString())
            else -> chat(exchange, wire, routeModel, request!!)
        }
    }

    private fun chat(exchange: HttpExchange, wire: Wire, model: String?, request: JsonObject) {
        val rule = STAND_IN_MODELS[model] ?: return error(exchange, 404, "model '$model' not found")

        val messages = (request["messages"] ?: request["input"] ?: request["contents"])!!.jsonArray.map { element ->
            val message = element.jsonObject
            val text = when (val content = message["content"]) {
                is JsonPrimitive -> content.content
                is JsonObject -> content["text"]!!.jsonPrimitive.content
                else -> message["parts"]!!.jsonArray.joinToString("") { it.jsonObject["text"]!!.jsonPrimitive.content }
            }
            message["role"]!!.jsonPrimitive.content to text
        }
        val reply = words(rule(messages.last { it.first == "user" }.second))
        // These counts are words split on whitespace, not the tokenizer counts that real services
        // report.
        val tokens = Tokens(
            input = messages.sumOf { words(it.second).size },
            cached = messages.dropLast(1).sumOf { words(it.second).size },
            output = reply.size,
        )
        val chunks = reply.mapIndexed { index, word -> if (index == 0) word else " $word" }

        // The request's stream_options are ignored, and usage always comes in a final chunk, while
        // OpenAI's chat completions send it only when include_usage is true.
        val events: List<Pair<String?, Any>> = when (wire) {
            // The real Messages stream also sends content_block_start, content_block_stop and ping
            // events, which are left out here.
            Wire.ANTHROPIC -> listOf("message_start" to mapOf("type" to "message_start", "message" to mapOf("model" to model))) +
                chunks.map { "content_block_delta" to mapOf("type" to "content_block_delta", "index" to 0, "delta" to mapOf("type" to "text_delta", "text" to it)) } +
                listOf(
                    "message_delta" to mapOf(
                        "type" to "message_delta",
                        "delta" to mapOf("stop_reason" to "end_turn"),
                        "usage" to mapOf(
                            "input_tokens" to tokens.input - tokens.cached,
                            "cache_read_input_tokens" to tokens.cached,
                            "output_tokens" to tokens.output,
                        ),
                    ),
                    "message_stop" to mapOf("type" to "message_stop"),
                )
            Wire.RESPONSES -> chunks.map { null to mapOf("type" to "response.output_text.delta", "delta" to it) } +
                listOf(null to mapOf(
                    "type" to "response.completed",
                    "response" to mapOf("model" to model, "usage" to mapOf(
                        "input_tokens" to tokens.input,
                        "input_tokens_details" to mapOf("cached_tokens" to tokens.cached),
                        "output_tokens" to tokens.output,
                    )),
                ))
            // One shape for DeepSeek, Grok, Mistral, Venice and Azure, with DeepSeek's cache count beside the others'.
            Wire.CHAT_COMPLETIONS -> chunks.map { null to mapOf("model" to model, "choices" to listOf(mapOf("index" to 0, "delta" to mapOf("content" to it)))) } +
                listOf(
                    null to mapOf(
                        "model" to model,
                        "choices" to listOf(mapOf("index" to 0, "delta" to emptyMap<String, Any>(), "finish_reason" to "stop")),
                        "usage" to mapOf(
                            "prompt_tokens" to tokens.input,
                            "completion_tokens" to tokens.output,
                            "prompt_tokens_details" to mapOf("cached_tokens" to tokens.cached),
                            "prompt_cache_hit_tokens" to tokens.cached,
                        ),
                    ),
                    null to "[DONE]",
                )
            // SSE is sent whatever the query string says, while Gemini answers
            // streamGenerateContent with a JSON array unless alt=sse is asked for.
            Wire.GEMINI -> chunks.map { null to mapOf("candidates" to listOf(mapOf("content" to mapOf("role" to "model", "parts" to listOf(mapOf("text" to it)))))) } +
                listOf(null to mapOf(
                    "candidates" to listOf(mapOf("finishReason" to "STOP")),
                    "usageMetadata" to mapOf(
                        "promptTokenCount" to tokens.input,
                        "cachedContentTokenCount" to tokens.cached,
                        "candidatesTokenCount" to tokens.output,
                    ),
                ))
            // The final done line here has no timing or token counts, while Ollama's final line
            // includes prompt_eval_count and eval_count.
            Wire.OLLAMA -> (chunks + "").mapIndexed { index, text ->
                null to mapOf("model" to model, "message" to mapOf("role" to "assistant", "content" to text), "done" to (index == chunks.size))
            }
            Wire.SUBSCRIPTION -> chunks.map { null to mapOf("type" to "text", "text" to it) }
        }

        val ndjson = wire == Wire.OLLAMA
        exchange.responseHeaders.add("Content-Type", if (ndjson) "application/x-ndjson" else "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        for ((name, event) in events) {
            val data = if (event is String) event else toJson(event).toString()
            val text = when {
                ndjson -> "$data\n"
                name != null -> "event: $name\ndata: $data\n\n"
                else -> "data: $data\n\n"
            }
            exchange.responseBody.write(text.toByteArray())
            exchange.responseBody.flush()
        }
    }

    private fun error(exchange: HttpExchange, status: Int, message: String) =
        send(exchange, status, "application/json", toJson(mapOf("error" to mapOf("message" to message))).toString())

    private fun send(exchange: HttpExchange, status: Int, contentType: String, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { (key, item) -> key.toString() to toJson(item) })
        is List<*> -> JsonArray(value.map(::toJson))
        else -> throw IllegalArgumentException("not JSON: $value")
    }
}

/** Starts the stand-in on 127.0.0.1 on the port given (default 8085). */
fun main(args: Array<String>) {
    val server = StandInAiServer(args.firstOrNull()?.toInt() ?: 8085).start()
    println("Stand-in AI server listening on ${server.url}")
}
