/*
 * Stand-in for DominiClub's cloud functions (the game's server, which can't be had here): an HTTP
 * server on 127.0.0.1, at a free port, serving the functions that the app calls.
 * getDominiClubConfig answers the data file (functions-config.json beside this file by default),
 * setStartRes keeps the posted balance per uid and getUserInfo gives it back. start() points
 * ServerHelper at it.
 */
package stubs.functions

import com.quanevo.dominiclub.ServerHelper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class FunctionsServer(private val configFile: File = File("stubs/test/functions/functions-config.json")) {
    private val m_balances = ConcurrentHashMap<String, Map<String, String>>()
    private val m_server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    fun start(): FunctionsServer {
        m_server.createContext("/getDominiClubConfig") { answer(it, configFile.readText()) }
        m_server.createContext("/getUserInfo") { exchange ->
            val uid = parse(exchange.requestURI.rawQuery)[ServerHelper.EventParam.USER_ID.fieldName]
            answer(exchange, JSONObject(m_balances[uid] ?: mapOf<String, String>()).toString())
        }
        m_server.createContext("/setStartRes") { exchange ->
            val params = parse(exchange.requestBody.readBytes().decodeToString())
            val uid = params[ServerHelper.EventParam.USER_ID.fieldName]
            if (uid.isNullOrEmpty()) {
                answer(exchange, "{\"error\":\"no uid\"}", 400)
            } else {
                m_balances[uid] = params - ServerHelper.EventParam.USER_ID.fieldName
                answer(exchange, "{}")
            }
        }
        m_server.start()
        System.setProperty(ServerHelper.SERVER_URL_PROPERTY, "http://127.0.0.1:${m_server.address.port}")
        return this
    }

    fun stop() {
        m_server.stop(0)
    }

    private fun parse(form: String?): Map<String, String> {
        return form.orEmpty().split('&').filter { it.contains('=') }.associate {
            val (name, value) = it.split('=', limit = 2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
    }

    private fun answer(exchange: HttpExchange, body: String, status: Int = 200) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
