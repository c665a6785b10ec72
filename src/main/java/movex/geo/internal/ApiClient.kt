/*
 * Sends tracking data to the configured endpoints and reads project info and pages of events, all
 * as JSON over OkHttp. Each public suspend method builds a request that carries the publishable
 * key as a bearer token and the device id header. It then passes the request to execute with a
 * decoder for the expected response type. execute awaits the async call on the IO dispatcher,
 * decodes a 2xx body, and turns any other status into a MovexGeoError subtype. One shared Json
 * instance handles both encoding and decoding.
 */
package movex.geo.internal

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import movex.geo.Endpoints
import movex.geo.MovexGeoError
import movex.geo.ProjectInfo
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CertificatePinner
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal class ApiClient(
    private val endpoints: Endpoints,
    private val publishableKey: String,
    private val deviceId: String,
) {
    /**
     * Connect and read phases get 10s and 15s, and the whole call, including retries, is capped at
     * 20s.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .apply {
            // Pinning is installed only when pinnedHosts has entries; each host's pin list is
            // spread into one add call.
            if (endpoints.pinnedHosts.isNotEmpty()) {
                val b = CertificatePinner.Builder()
                endpoints.pinnedHosts.forEach { (host, pins) -> b.add(host, *pins.toTypedArray()) }
                certificatePinner(b.build())
            }
        }
        .build()

    /**
     * ignoreUnknownKeys lets responses carry fields the data classes lack, and
     * encodeDefaults=false leaves out payload fields still at their default.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private val mediaJson = "application/json; charset=utf-8".toMediaType()

    suspend fun track(loc: FixedLocation, userId: String?): TrackResponse {
        // A null userId is sent as an empty string, not omitted.
        val body = json.encodeToString(
            TrackPayload(
                userId.orEmpty(),
                LocationPayload(
                    loc.lat, loc.lng, loc.accuracyM, loc.timestampIso,
                    loc.speedMps, loc.headingDeg, loc.headingAccuracyDeg, loc.source,
                    loc.batteryPct, loc.charging, loc.powerSave, loc.activity,
                    loc.activityConfidence, loc.isMoving,
                ),
            )
        )
        val req = baseRequest(endpoints.ingest, "/v1/track")
            .post(body.toRequestBody(mediaJson))
            .build()
        return execute(req) { raw -> json.decodeFromString<TrackResponse>(raw) }
    }

    suspend fun me(): ProjectInfo {
        val req = baseRequest(endpoints.auth, "/v1/me").get().build()
        return execute(req) { raw -> json.decodeFromString<ProjectInfo>(raw) }
    }

    suspend fun locations(items: List<LocationsBatchItem>): LocationsBatchResponse {
        val body = json.encodeToString(LocationsBatchPayload(items))
        val req = baseRequest(endpoints.ingest, "/v1/locations")
            .post(body.toRequestBody(mediaJson))
            .build()
        return execute(req) { raw -> json.decodeFromString<LocationsBatchResponse>(raw) }
    }

    /**
     * Query parameters go through HttpUrl so their values get URL-encoded. limit is always sent,
     * defaulting to 50, while null or empty filters are left out.
     */
    suspend fun events(since: String? = null, cursor: String? = null, type: String? = null, limit: Int = 50): EventsPage {
        val b = "${endpoints.events}/v1/events".toHttpUrl().newBuilder()
            .addQueryParameter("limit", limit.toString())
        if (!since.isNullOrEmpty()) b.addQueryParameter("since", since)
        if (!cursor.isNullOrEmpty()) b.addQueryParameter("cursor", cursor)
        if (!type.isNullOrEmpty()) b.addQueryParameter("type", type)
        val url = b.build()
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $publishableKey")
            .header("X-Device-Id", deviceId)
            .get()
            .build()
        return execute(req) { raw -> json.decodeFromString<EventsPage>(raw) }
    }

    private fun baseRequest(base: String, path: String): Request.Builder =
        Request.Builder()
            .url(base.trimEnd('/') + path)
            .header("Authorization", "Bearer $publishableKey")
            .header("X-Device-Id", deviceId)
            .header("Accept", "application/json")

    /**
     * The body is read in full before the status is checked, so error responses can be parsed; use
     * closes the response on every branch.
     */
    private suspend fun <T> execute(req: Request, parse: (String) -> T): T = withContext(Dispatchers.IO) {
        val resp = await(req)
        resp.use {
            val body = it.body?.string().orEmpty()
            when (val code = it.code) {
                in 200..299 -> parse(body)
                // The server's code is kept when the body parses, otherwise "bad_request".
                400 -> throw MovexGeoError.BadRequest(serverCode(body) ?: "bad_request", serverMessage(body))
                401 -> throw MovexGeoError.Auth.Invalid(serverMessage(body))
                // A 403 is split by the server code, and an unrecognised or missing code is
                // treated as an invalid key.
                403 -> {
                    throw when (serverCode(body)) {
                        "project_suspended" -> MovexGeoError.Auth.Suspended(serverMessage(body))
                        "key_revoked" -> MovexGeoError.Auth.Revoked(serverMessage(body))
                        else -> MovexGeoError.Auth.Invalid(serverMessage(body))
                    }
                }
                in 500..599 -> throw MovexGeoError.Network("server ${code}: ${serverMessage(body)}")
                else -> throw MovexGeoError.Network("unexpected $code: ${serverMessage(body)}")
            }
        }
    }

    /**
     * Bodies that do not decode as ServerError, such as HTML or an empty string, yield null
     * instead of throwing.
     */
    private fun serverError(body: String): ServerError? =
        runCatching { json.decodeFromString<ServerError>(body) }.getOrNull()

    private fun serverCode(body: String): String? = serverError(body)?.code

    /**
     * Falls back to the first 200 characters of the raw body, or "(empty body)" when that is
     * blank.
     */
    private fun serverMessage(body: String): String =
        serverError(body)?.error ?: body.take(200).ifBlank { "(empty body)" }

    private suspend fun await(req: Request): Response = suspendCancellableCoroutine { cont ->
        val call = http.newCall(req)
        // Cancelling the coroutine cancels the OkHttp call, and any error from cancel is ignored.
        cont.invokeOnCancellation { runCatching { call.cancel() } }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // IOExceptions, including timeouts and pin mismatches, surface as Network errors
                // with the original exception as cause.
                cont.resumeWithException(MovexGeoError.Network(e.message ?: "network failure", e))
            }
            override fun onResponse(call: Call, response: Response) {
                // If the coroutine was cancelled before the response arrived, the response is
                // closed so its connection is released.
                if (cont.isActive) cont.resume(response) else response.close()
            }
        })
    }
}
