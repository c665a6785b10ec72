// Stand-in for the movex ingest/auth/events backend, which these machines don't have. A small
// working replacement written from what the SDK's ApiClient sends and decodes: it checks keys,
// stores pings, derives geofence events from them and pages those events. Loopback only.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class BackendStandIn(port: Int = 0, dataDir: File = File("stubs/backend")) {

    data class Project(val key: String, val id: String, val org: String, val tier: String, val status: String, val keyType: String, val region: String)
    data class Fence(val id: String, val lat: Double, val lng: Double, val radiusM: Int)
    data class Ping(val id: String, val projectId: String, val deviceId: String, val userId: String?, val lat: Double, val lng: Double, val accuracyM: Double, val activity: String?, val tsEvent: Instant, val tsReceived: Instant)
    data class Event(val id: String, val type: String, val ping: Ping, val fenceId: String)

    private class HttpError(val status: Int, val code: String, message: String) : Exception(message)

    private val projects: Map<String, Project> = Json.parseToJsonElement(File(dataDir, "keys.json").readText()).jsonArray
        .map { it.jsonObject }
        .map { Project(it.str("key"), it.str("project_id"), it.str("org_id"), it.str("tier"), it.str("status"), it.str("key_type"), it.str("data_region")) }
        .associateBy { it.key }
    private val fences: List<Fence> = Json.parseToJsonElement(File(dataDir, "fences.json").readText()).jsonArray
        .map { it.jsonObject }
        .map { Fence(it.str("id"), it.num("lat"), it.num("lng"), it.getValue("radius_m").jsonPrimitive.int) }

    /** Every ping stored, oldest first. */
    val pings: MutableList<Ping> = mutableListOf()
    private val events = mutableListOf<Event>()
    private val ids = AtomicLong()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/") { ex -> handle(ex) }
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): BackendStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            200 to route(ex)
        } catch (e: HttpError) {
            e.status to buildJsonObject { put("error", e.message); put("code", e.code) }
        } catch (e: Exception) {
            400 to buildJsonObject { put("error", "unreadable request: ${e.message}"); put("code", "bad_request") }
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JsonElement {
        val project = authenticate(ex)
        val device = ex.requestHeaders.getFirst("X-Device-Id")
            ?: throw HttpError(400, "bad_request", "missing X-Device-Id")
        val path = ex.requestURI.path
        return synchronized(this) {
            when ("${ex.requestMethod} $path") {
                "GET /v1/me" -> me(project)
                "POST /v1/track" -> track(project, device, readBody(ex))
                "POST /v1/locations" -> locations(project, device, readBody(ex))
                "GET /v1/events" -> events(project, query(ex))
                else -> throw HttpError(404, "not_found", "no route for ${ex.requestMethod} $path")
            }
        }
    }

    private fun authenticate(ex: HttpExchange): Project {
        val key = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val project = projects[key] ?: throw HttpError(401, "invalid_key", "unknown publishable key")
        when (project.status) {
            "suspended" -> throw HttpError(403, "project_suspended", "project ${project.id} is suspended")
            "revoked" -> throw HttpError(403, "key_revoked", "key for ${project.id} was revoked")
        }
        return project
    }

    private fun me(p: Project) = buildJsonObject {
        put("project_id", p.id)
        put("org_id", p.org)
        put("tier", p.tier)
        put("key_type", p.keyType)
        put("data_region", p.region)
    }

    private fun track(project: Project, device: String, body: JsonObject): JsonElement {
        val ping = store(project, device, body.str("userId").ifEmpty { null }, body.getValue("location").jsonObject)
        return buildJsonObject {
            put("ping_id", ping.id)
            put("ts_received", ping.tsReceived.toString())
            put("nearby_fences", buildJsonArray {
                fences.filter { distanceM(it.lat, it.lng, ping.lat, ping.lng) <= NEARBY_M }.forEach { f ->
                    add(buildJsonObject { put("id", f.id); put("lat", f.lat); put("lng", f.lng); put("radius_m", f.radiusM) })
                }
            })
        }
    }

    private fun locations(project: Project, device: String, body: JsonObject): JsonElement {
        var accepted = 0
        val rejected = buildJsonArray {
            body.getValue("locations").jsonArray.forEachIndexed { index, item ->
                try {
                    val o = item.jsonObject
                    store(project, device, o.str("userId").ifEmpty { null }, o.getValue("location").jsonObject)
                    accepted++
                } catch (e: Exception) {
                    add(buildJsonObject { put("index", index); put("reason", e.message ?: "invalid item") })
                }
            }
        }
        return buildJsonObject { put("accepted", accepted); put("rejected", rejected) }
    }

    /** Validates and stores one location, deriving enter/exit events against the device's last ping. */
    private fun store(project: Project, device: String, userId: String?, loc: JsonObject): Ping {
        val lat = loc.num("lat")
        val lng = loc.num("lng")
        if (lat !in -90.0..90.0) throw HttpError(400, "bad_request", "latitude out of range")
        if (lng !in -180.0..180.0) throw HttpError(400, "bad_request", "longitude out of range")
        val ts = runCatching { Instant.parse(loc.str("ts")) }
            .getOrElse { throw HttpError(400, "bad_request", "unreadable ts") }
        val previous = pings.lastOrNull { it.projectId == project.id && it.deviceId == device }
        val ping = Ping("png_${ids.incrementAndGet()}", project.id, device, userId, lat, lng, loc.num("accuracy"), loc["activity"]?.jsonPrimitive?.contentOrNull, ts, Instant.now())
        pings += ping
        for (f in fences) {
            val inside = distanceM(f.lat, f.lng, lat, lng) <= f.radiusM
            val wasInside = previous != null && distanceM(f.lat, f.lng, previous.lat, previous.lng) <= f.radiusM
            if (inside != wasInside && (inside || previous != null)) {
                val type = if (inside) "user.entered_geofence" else "user.exited_geofence"
                events += Event("evt_${ids.incrementAndGet()}", type, ping, f.id)
            }
        }
        return ping
    }

    private fun events(project: Project, q: Map<String, String>): JsonElement {
        val limit = q["limit"]?.toInt() ?: 50
        val since = q["since"]?.let { Instant.parse(it) }
        val offset = q["cursor"]?.toInt() ?: 0
        val matching = events
            .filter { it.ping.projectId == project.id }
            .filter { since == null || it.ping.tsEvent.isAfter(since) }
            .filter { q["type"] == null || it.type == q["type"] }
            .sortedWith(compareByDescending<Event> { it.ping.tsEvent }.thenByDescending { it.id.removePrefix("evt_").toLong() })
        val page = matching.drop(offset).take(limit)
        return buildJsonObject {
            put("events", JsonArray(page.map { e ->
                buildJsonObject {
                    put("event_id", e.id)
                    put("event_type", e.type)
                    put("project_id", e.ping.projectId)
                    put("device_id", e.ping.deviceId)
                    put("user_external_id", e.ping.userId?.let(::JsonPrimitive) ?: JsonNull)
                    put("geofence_id", e.fenceId)
                    put("lat", e.ping.lat)
                    put("lng", e.ping.lng)
                    put("accuracy_m", e.ping.accuracyM)
                    put("ts_event", e.ping.tsEvent.toString())
                    put("ts_received", e.ping.tsReceived.toString())
                }
            }))
            put("next_cursor", if (offset + page.size < matching.size) JsonPrimitive("${offset + page.size}") else JsonNull)
        }
    }

    private fun readBody(ex: HttpExchange): JsonObject =
        Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            k to URLDecoder.decode(v, Charsets.UTF_8)
        }

    private fun JsonObject.str(name: String): String = getValue(name).jsonPrimitive.content
    private fun JsonObject.num(name: String): Double = getValue(name).jsonPrimitive.double

    companion object {
        /** Fences within this distance of a ping are returned as nearby. */
        const val NEARBY_M = 5_000.0

        fun distanceM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
            return 2 * 6_371_000.0 * atan2(sqrt(a), sqrt(1 - a))
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = BackendStandIn(args.firstOrNull()?.toInt() ?: 0).start()
            println("backend stand-in listening on ${server.url}")
        }
    }
}
