package net.calmelor.intercom

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * The servers of the tests, on loopback: the app is pointed at it through its "intercom.server"
 * setting. Each test gives the answers it needs by "METHOD /path" (the path without its query);
 * anything else is 404. One server serves a whole test sandbox.
 */
object TestServer {
    private val server = MockWebServer()
    val url: String
    val handlers = mutableMapOf<String, (RecordedRequest) -> MockResponse>()
    val requests = mutableListOf<RecordedRequest>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(requests) { requests += request }
                val key = request.method + " " + request.path!!.substringBefore('?')
                return handlers[key]?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        url = server.url("").toString().trimEnd('/')
        System.setProperty("intercom.server", url)
    }

    fun reset() {
        // Each Robolectric sandbox (one per @Config) has its own server; the setting is global.
        System.setProperty("intercom.server", url)
        handlers.clear()
        synchronized(requests) { requests.clear() }
    }

    /** Answers "METHOD /path" with this status and JSON body. */
    fun answer(key: String, code: Int = 200, body: String = "") {
        handlers[key] = { MockResponse().setResponseCode(code).setBody(body) }
    }

    fun requests(key: String): List<RecordedRequest> = synchronized(requests) {
        requests.filter { it.method + " " + it.path!!.substringBefore('?') == key }
    }
}
