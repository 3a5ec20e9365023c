/*
 * Builds URLs for named server functions and sends them as GET or POST string requests through one
 * shared Volley queue. constructUrl joins the base address, the function name as a path segment
 * and, for GET only, the parameters as a query string. The queue is created on the first request
 * and reused afterwards, and every request gets the same retry policy. Results reach the caller
 * only through onComplete or onError.
 */
package com.quanevo.dominiclub

import android.content.Context
import android.net.Uri
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

class ServerHelper
{
    // Each funcName is meant to be passed as the funcName argument, where constructUrl appends it
    // as the last path segment.
    enum class Func(val funcName: String)
    {
        GET_DOMINI_CLUB_CONFIG("getDominiClubConfig"),
        GET_USER_INFO("getUserInfo"),
        SET_START_RES("setStartRes"),
        ADD_RES("addRes"),
        SUB_RES("subRes")
    }

    enum class EventParam(val fieldName: String)
    {
        USER_ID("uid"),
        UNUQIE_ID("unique_id")
    }

    enum class Events(val fieldName: String)
    {
        INVITE_FRIENDS("Invite_friends_new"),
        GET_COINS_FRIENDLINK("Get_coins_friendlink_new"),
        GET_COINS_INVITE("Get_coins_invite_new"),
        IS_FIRST_REGISTERED_GAME("isFirstRegisteredGame"),
        UNIQUE_ID_INSTALL_FRIENDLINK("uniqueIdInstallFriendlink"),
        INSTALL_FRIENDLINK("Install_friendlink_new")
    }

    companion object
    {
        // Default base address, used whenever the property named by SERVER_URL_PROPERTY is not
        // set.
        private val m_serverUrl = "https://cloud-functions.example"
        /** A system property that points the calls at another server, such as a local stand-in. */
        const val SERVER_URL_PROPERTY = "dominiclub.serverUrl"
        private const val SOCKET_TIMEOUT_MS = 2400
        // Shared by all requests; it stays null until prepareQueue first runs.
        private var m_queue: RequestQueue? = null

        private fun getServerUrl(): String
        {
            // The property is read on every call, so setting it takes effect for the next request.
            return System.getProperty(SERVER_URL_PROPERTY) ?: m_serverUrl
        }

        // The builder percent-encodes the path segment and each query pair; for example
        // getUserInfo with uid=42 yields the base address followed by /getUserInfo?uid=42, and an
        // empty map adds no query string.
        private fun constructUrl(funcName:String, params: Map<String, String>): String
        {
            val builder = Uri.parse(getServerUrl()).buildUpon()
            builder.appendPath(funcName)

            for ((name, value) in params)
            {
                builder.appendQueryParameter(name, value)
            }

            return builder.build().toString()
        }

        private fun prepareQueue(context: Context)
        {
            if (m_queue == null)
            {
                // The application context is kept rather than the caller's, so the long-lived
                // queue holds no reference to an activity.
                m_queue = Volley.newRequestQueue(context.applicationContext)
            }
        }

        fun getRequest(context: Context, funcName: String, parameters: Map<String, String>, onComplete:(String) -> Unit, onError: (VolleyError) -> Unit)
        {
            prepareQueue(context)

            val url = constructUrl(funcName, parameters)
            val stringRequest = StringRequest(Request.Method.GET, url,
                { response ->
                    onComplete(response)
                },
                { error -> onError(error) })

            // Volley's default retry count and backoff multiplier are kept; only the per-attempt
            // timeout is replaced.
            stringRequest.retryPolicy = DefaultRetryPolicy(SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

            // Add the request to the RequestQueue.
            m_queue?.add(stringRequest)
        }

        fun postRequest(context: Context, funcName: String, parameters: Map<String, String>, onComplete:(String) -> Unit, onError: (VolleyError) -> Unit)
        {
            prepareQueue(context)

            val url = constructUrl(funcName, mapOf())
            // Parameters are sent as the POST body instead of the query string.
            val stringRequest = object : StringRequest(Request.Method.POST, url,
                Response.Listener<String> { response ->
                    Log.d("Response", response)
                    onComplete(response)
                },
                Response.ErrorListener { error ->
                    Log.d("Error.Response", error.localizedMessage ?: "Response error")
                    onError(error)
                })
            {
                // Volley calls this while building the request body and form-encodes the returned
                // map.
                override fun getParams(): Map<String, String>
                {
                    return parameters
                }
            }

            stringRequest.retryPolicy = DefaultRetryPolicy(SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

            // Add the request to the RequestQueue.
            m_queue?.add(stringRequest)
        }
    }
}
