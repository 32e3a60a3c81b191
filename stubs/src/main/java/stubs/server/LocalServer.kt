/*
 * Stand-in for the SDK's own servers: one HTTP server on this machine (JDK
 * com.sun.net.httpserver). start() points the SDK at it through the pellevan.saykit.server
 * property, so each request arrives as /<production host>/<path>. The server keeps every request
 * in received, and answers from the route for its host and path, or with 404.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPOutputStream
import pellevan.saykit.core.CompressionType

class LocalServer private constructor(private val server: HttpServer) {
    class Request(val host: String, val path: String, val query: String?, val body: String)

    val received = CopyOnWriteArrayList<Request>()

    /** The remote config that the config route serves: server/config.json, unless a test sets another. */
    @Volatile
    var config: String = javaClass.getResource("/server/config.json")!!.readText()

    /**
     * A change to the config, as JSON, that the config route sends instead of the whole config to
     * a client that already holds one: gzip-compressed after the type id 1, as the server does.
     */
    @Volatile
    var configPatch: String? = null

    /** Whether the events route still takes events; a test may turn it off. */
    @Volatile
    var eventsEnabled = true

    /**
     * The offerwall rewards that wait for each device (its idfv), as a JSON array: from
     * server/offerwall.json, and a test may add more. Each list is handed out once.
     */
    val offerwallRewards: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap(
        JsonParser.parseString(javaClass.getResource("/server/offerwall.json")!!.readText()).asJsonObject
            .entrySet().associate { (idfv, rewards) -> idfv to rewards.toString() }
    )

    /** The transactions that the purchase check verifies: none, unless a test puts one here. */
    val verifiedTransactions: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** Answers for "<host>/<path>": the response body from the request, or null for not found. */
    private val routes = HashMap<String, (Request) -> Any?>() // the body as text, or as bytes

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        // Analytics
        // The events endpoint (AnalyticsCipher.getEndpointName): takes a batch of events while
        // eventsEnabled; anything else is not found.
        routes["app.pellevan.io/c2F5ZW5kcG9pbnRfU2F5S2l0RXZlbnRz"] = { request ->
            val events = runCatching { JsonParser.parseString(request.body).asJsonObject["events"] }.getOrNull()
            if (events?.isJsonArray == true) """{"enabled":$eventsEnabled}""" else null
        }

        // Remote and local config
        // The app key is the one of the manifest.
        routes["app.pellevan.io/config/example"] = { request ->
            // A client holds a config when its request carries that config's hash.
            val patch = configPatch
            val hash = JsonParser.parseString(request.body).asJsonObject.get("hash")?.asString.orEmpty()
            if (patch == null || hash.isEmpty()) config else {
                val bytes = ByteArrayOutputStream()
                DataOutputStream(bytes).writeInt(CompressionType.GZIP.id)
                GZIPOutputStream(bytes).use { it.write(patch.encodeToByteArray()) }
                bytes.toByteArray()
            }
        }
        routes["live.pellevan.io/live/migrate"] = { request ->
            // A request that names the version it migrates from is told to reload the config.
            val source = JsonParser.parseString(request.body).asJsonObject.get("source")
            if (source != null && !source.isJsonNull) "{\"reloadConfig\":1}" else "{\"reloadConfig\":0}"
        }

        // Localization and language
        // The app key is the one of the manifest.
        routes["app.vendor.example/localization/example"] = { request -> LocalizationTable.answer(request) }

        // Purchases
        // Offerwall rewards: the rewards that wait for the device the request names, or an empty
        // answer when none do (the server's "no content").
        routes["offer.example/api/v1/rewards"] = { request ->
            val idfv = JsonParser.parseString(request.body).asJsonObject["idfv"]?.asString.orEmpty()
            offerwallRewards.remove(idfv).orEmpty()
        }
        // Offerwall page: a plain page for the placement of its query that lists the rewards that
        // wait for the device it names (its idfv), leaving them to the rewards route.
        routes["offer.example/offerwall"] = { request ->
            val query = request.parameters()
            val rewards = JsonParser.parseString(offerwallRewards[query["idfv"]] ?: "[]").asJsonArray.map {
                val reward = it.asJsonObject
                "${reward["reward"]} ${reward["currency"]?.asString.orEmpty()} for ${reward["taskId"]?.asString}"
            }
            page("Offerwall", listOf("Placement: ${query["placement"]}") + rewards.ifEmpty { listOf("No rewards wait.") })
        }
        // Catalogue page: a plain page for the placement and params of its query.
        routes["catalogue.example/catalogue"] = { request ->
            val query = request.parameters()
            page("Catalogue", listOf("Placement: ${query["placement"]}", "Params: ${query["params"]}"))
        }
        // Purchase check: a purchase is verified when it names a transaction of
        // verifiedTransactions and a price; the answer carries the Adjust event token of
        // server/purchase_check.json.
        routes["live.example/iap/verify/example"] = { request ->
            val purchase = JsonParser.parseString(request.body).asJsonObject
            val verified = purchase["transactionId"]?.asString.orEmpty() in verifiedTransactions && (purchase["price"]?.asFloat ?: 0f) > 0f
            val token = JsonParser.parseString(javaClass.getResource("/server/purchase_check.json")!!.readText()).asJsonObject["adjustIapToken"]
            JsonObject().apply {
                addProperty("success", if (verified) 1 else 0)
                if (verified) add("adjustIapToken", token)
            }.toString()
        }

        // Attribution and live requests
        // Live requests: each request of the batch whose name server/live.json holds is answered
        // with that entry; a name it lacks gets no response.
        routes["live.pellevan.io/live/request"] = { request ->
            val answers = JsonParser.parseString(javaClass.getResource("/server/live.json")!!.readText()).asJsonObject
            val responses = JsonArray()
            JsonParser.parseString(request.body).asJsonObject["requests"].asJsonArray.forEach {
                val name = it.asJsonObject["request"]?.takeIf { n -> !n.isJsonNull }?.asString
                if (name != null && answers.has(name)) {
                    responses.add(JsonObject().apply {
                        addProperty("request", name)
                        add("response", answers[name])
                    })
                }
            }
            JsonObject().apply { add("responses", responses) }.toString()
        }
        // Attribution: takes the report and asks a client attributed to a campaign (any network
        // but an organic one) to reload its config, whose segment follows the attribution.
        routes["live.pellevan.io/live/attribution"] = { request ->
            val network = JsonParser.parseString(request.body).asJsonObject["attributionData"]
                ?.asJsonObject?.get("network")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
            val reload = if (network.isEmpty() || network.equals("organic", ignoreCase = true)) 0 else 1
            """{"retry":0,"reloadConfig":$reload,"success":1}"""
        }

        server.createContext("/") { exchange ->
            val segments = exchange.requestURI.rawPath.removePrefix("/").split("/", limit = 2)
            val request = Request(
                segments[0],
                segments.getOrElse(1) { "" },
                exchange.requestURI.rawQuery,
                exchange.requestBody.readBytes().decodeToString(),
            )
            received += request
            val route = routes["${request.host}/${request.path}"]
            val answer = route?.invoke(request)
            val body = answer?.let { it as? ByteArray ?: it.toString().encodeToByteArray() }
            // Bytes go out as application/octet-stream, text with no content type.
            if (answer is ByteArray) {
                exchange.responseHeaders.add("Content-Type", "application/octet-stream")
            }
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1L)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
    }

    /** The request's query parameters, decoded. */
    private fun Request.parameters(): Map<String, String> = query.orEmpty().split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun page(title: String, lines: List<String>) =
        "<!DOCTYPE html><html><head><title>$title</title></head><body><h1>$title</h1>" +
            lines.joinToString("") { "<p>$it</p>" } + "</body></html>"

    /** The property stays, so a request made after the stop fails on this machine. */
    fun stop() {
        server.stop(0)
    }

    companion object {
        const val SERVER_PROPERTY = "pellevan.saykit.server"

        fun start(): LocalServer {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.start()
            return LocalServer(server).also { System.setProperty(SERVER_PROPERTY, it.url) }
        }
    }
}
