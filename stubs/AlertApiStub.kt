/*
 * Stand-in for the alert API server, which can't be had here. A small in-process HTTPS server
 * (okhttp's mockwebserver3) that keeps users, access and refresh tokens, incidents, chat messages
 * and push tokens, and answers the watch layer's calls from that state. The tests and the start
 * (AppStart) use it. The app accepts only a public https base: stubs/hosts points api.ra360.test
 * at this machine (-Djdk.net.hosts.file) and trustStub() makes this JVM trust its certificate.
 */
package stubs

import java.io.Closeable
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject

class AlertApiStub(port: Int = 0) : Closeable {
    data class User(val id: Int, val name: String, val communityId: Int, val withPhoto: Boolean)
    data class Incident(val id: Int, val reporterId: Int, val communityId: Int, val sectorId: Int)
    data class Message(val id: Int, val incidentId: Int, val userId: Int, val text: String)
    private class Access(val userId: Int, val expiresAt: Long)

    /** Lifetime of the access tokens issued from now on; 0 issues tokens that are already expired. */
    @Volatile var accessTtlMs = 3_600_000L
    val users = mutableListOf<User>()
    val incidents = mutableListOf<Incident>()
    val messages = mutableListOf<Message>()
    /** Push token to the id of the user that registered it. */
    val pushTokens = ConcurrentHashMap<String, Int>()
    private val access = ConcurrentHashMap<String, Access>()
    /** Refresh token to the access token issued with it. */
    private val refreshes = ConcurrentHashMap<String, String>()
    private val server = MockWebServer()
    val origin: String
    val baseUrl: String

    init {
        trustStub()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@AlertApiStub) {
                answer(request)
            }
        }
        server.useHttps(serverCertificates.sslSocketFactory())
        server.start(port)
        origin = "https://$HOST:${server.port}"
        baseUrl = "$origin/api/v1"
    }

    @Synchronized
    fun addUser(name: String, communityId: Int, withPhoto: Boolean = false): User =
        User(users.size + 1, name, communityId, withPhoto).also { users += it }

    /** Stands in for the sign-in screen: issues an access and a refresh token for the user. */
    @Synchronized
    fun signIn(user: User): Pair<String, String> = issue(user.id)

    @Synchronized
    fun addIncident(reporter: User, sectorId: Int = 1, communityId: Int = reporter.communityId): Incident =
        Incident(incidents.size + 1, reporter.id, communityId, sectorId).also { incidents += it }

    @Synchronized
    fun addMessage(incident: Incident, sender: User, text: String): Message =
        Message(messages.size + 1, incident.id, sender.id, text).also { messages += it }

    /** The next request the server received, in order of arrival. */
    fun takeRequest(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    override fun close() = server.close()

    private fun issue(userId: Int): Pair<String, String> {
        val token = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        access[token] = Access(userId, System.currentTimeMillis() + accessTtlMs)
        refreshes[refresh] = token
        return token to refresh
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        PHOTO.matchEntire(path)?.let { m ->
            if (users.none { it.id == m.groupValues[1].toInt() && it.withPhoto }) return reply(404, "photo not found")
            return MockResponse.Builder().code(200)
                .headers(Headers.headersOf("Content-Type", "image/png"))
                .body(Buffer().write(PHOTO_FILE.readBytes())).build()
        }
        if (!path.startsWith("/api/v1/")) return reply(404, "not found")
        val route = "${request.method} ${path.removePrefix("/api/v1")}"
        val body = request.body?.utf8()?.takeIf { it.isNotBlank() }?.let { JSONObject(it) } ?: JSONObject()
        if (route == "POST /auth/refresh") {
            val old = refreshes.remove(body.optString("refresh_token")) ?: return reply(401, "unknown refresh token")
            val userId = access.remove(old)?.userId ?: return reply(401, "unknown refresh token")
            val (token, refresh) = issue(userId)
            return reply(200, JSONObject().put("access_token", token).put("refresh_token", refresh))
        }
        val bearer = request.headers["Authorization"]?.removePrefix("Bearer ")
        val session = bearer?.let { access[it] }?.takeIf { it.expiresAt > System.currentTimeMillis() }
            ?: return reply(401, "unauthenticated")
        val user = users.first { it.id == session.userId }
        return when (route) {
            "GET /incidents/watch" -> reply(200, watch(request.url.queryParameter("community_id")?.toIntOrNull()))
            "POST /incidents" -> {
                val communityId = body.optInt("community_id", 0)
                if (communityId <= 0) return reply(422, "community_id is required")
                reply(201, JSONObject().put("id", addIncident(user, body.optInt("sector_id", 0), communityId).id))
            }
            "POST /devices/push" -> {
                val token = body.optString("token")
                if (token.isBlank()) return reply(422, "token is required")
                pushTokens[token] = user.id
                reply(200, JSONObject().put("token", token).put("platform", body.optString("platform")))
            }
            "POST /devices/push/delete" -> {
                val removed = pushTokens.remove(body.optString("token"), user.id)
                if (removed) reply(200, JSONObject().put("deleted", true)) else reply(404, "push token not found")
            }
            else -> reply(404, "not found")
        }
    }

    /** The newest incident and message, of the given community when there is one. */
    private fun watch(communityId: Int?): JSONObject {
        fun inCommunity(incidentId: Int) =
            communityId == null || incidents.first { it.id == incidentId }.communityId == communityId
        val incident = incidents.lastOrNull { inCommunity(it.id) }
        val reporter = users.find { it.id == incident?.reporterId }
        val message = messages.lastOrNull { inCommunity(it.incidentId) }
        val sender = users.find { it.id == message?.userId }
        return JSONObject()
            .put("latest_id", incident?.id ?: 0)
            .put("reporter_id", reporter?.id ?: 0)
            .put("reporter_name", reporter?.name ?: "")
            .put("reporter_photo_url", if (reporter?.withPhoto == true) "$origin/photos/${reporter.id}.png" else "")
            .put("latest_message_id", message?.id ?: 0)
            .put("latest_message_user_id", sender?.id ?: 0)
            .put("latest_message_user_name", sender?.name ?: "")
            .put("latest_message_incident_id", message?.incidentId ?: 0)
            .put("latest_message_preview", message?.text?.take(80) ?: "")
    }

    private fun reply(code: Int, data: Any): MockResponse {
        val json = if (code in 200..299) JSONObject().put("data", data) else JSONObject().put("message", data)
        return MockResponse(code, Headers.headersOf("Content-Type", "application/json"), json.toString())
    }

    companion object {
        const val HOST = "api.ra360.test"
        private val PHOTO = Regex("/photos/(\\d+)\\.png")
        private val PHOTO_FILE = File("stubs/photo.png")
        private val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName(HOST)
            .addSubjectAlternativeName("localhost")
            .build()
        private val serverCertificates = HandshakeCertificates.Builder().heldCertificate(certificate).build()

        /** Makes this JVM's HTTPS clients, the app's HttpURLConnection among them, trust the stand-in. */
        fun trustStub() {
            HttpsURLConnection.setDefaultSSLSocketFactory(
                HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory(),
            )
        }
    }
}
