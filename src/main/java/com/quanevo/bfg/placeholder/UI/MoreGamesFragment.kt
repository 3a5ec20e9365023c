/*
 * Shows a landscape WebView page promoting other games and lets the player go on to the game.
 * onCreate reads the launch count and display metrics, and onViewCreated later needs both to build
 * the page URL. The view setup configures the WebView, checks connectivity, loads the page and
 * wires the button that hands control back to GameActivity. The URL carries a JSON query built
 * from screen size, launch count, fixed platform and payment values, and a tablet guess based on
 * aspect ratio.
 */
package com.quanevo.bfg.placeholder.UI

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.cc5.R
import java.io.File
import org.json.JSONObject

class MoreGamesFragment : Fragment(R.layout.more_games_fragment) {
    private lateinit var webViewPage: WebView
    /**
     * Set in onCreate. loadMoreGames and isTablet dereference it with !!, so they throw if
     * onCreate failed to set it.
     */
    private var metrics: DisplayMetrics? = null
    /**
     * Launch count passed in the "startcount" argument, 0 when absent, and sent as launch_count.
     */
    private var nStartCount = 0
    private val TAG = "MoreGames"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            nStartCount = arguments?.getInt("startcount") ?: 0
            metrics = resources.displayMetrics
        } catch (e: Exception) {
            Log.e(TAG, "Error in onCreate", e)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        webViewPage = view.findViewById(R.id.web_more)
        webViewPage.setBackgroundColor(Color.parseColor("#100F4D"))
        configureWebView(webViewPage)

        // With no usable network, the flag marks the page as shown and the game is started at
        // once. The page load and button setup below still run.
        if (!isInternetAvailable(requireContext())) {
            GameActivity.m_bIsMoregamesShown = true
            GameActivity.getGameActivity().runGameAfterMoreGamesIsShown()
        }

        loadMoreGames()
        addButtons(view)
    }

    private fun loadMoreGames() {
        if (isAdded) {
            val url = generateUrl("", metrics!!.widthPixels, metrics!!.heightPixels, nStartCount)
            webViewPage.loadUrl(url)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(webView: WebView) {
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            allowFileAccess = true
            allowContentAccess = true
            // Serves a cached copy whenever one exists, even if stale, and goes to the network
            // only otherwise, so a page loaded once can show again offline.
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }

        webView.isVerticalScrollBarEnabled = false
        // An empty client keeps link navigation inside this WebView instead of handing links to
        // another app.
        webView.webViewClient = object : WebViewClient() {}
    }

    private fun generateUrl(cachedUpdatedAt: String, widthPixels: Int, heightPixels: Int, nStartCount: Int): String {
        val storePlatform = "GOOGLE_PLAY"
        // storePlatform is fixed, so this always yields "android".
        val platform = when (storePlatform) {
            "GOOGLE_PLAY" -> "android"
            "AMAZON_APPSTORE" -> "amazon"
            else -> throw IllegalArgumentException("Unknown store platform: $storePlatform")
        }

        val paymentModel = "GOOGLE_FREEMIUM"

        // All values are strings, and paymentModel lacks "FREE2PLAY", so payment_model is
        // "freemium". For 1920x1080 at launch 3 this gives screen_width "1920", launch_count "3"
        // and device "mobile".
        val json = mapOf(
            "updated_at" to cachedUpdatedAt,
            "app_id" to "com.quanevo.mm2",
            "screen_width" to widthPixels.toString(),
            "screen_height" to heightPixels.toString(),
            "payment_model" to if (paymentModel.contains("FREE2PLAY")) "free2play" else "freemium",
            "platform" to platform,
            "launch_count" to nStartCount.toString(),
            "device" to if (isTablet()) "tablet" else "mobile",
        )

        val jsonString = JSONObject(json).toString()
        // The JSON text follows ?json= as is, giving something like
        // <moregames_url>?json={"updated_at":"",...}.
        return "${resources.getString(R.string.moregames_url)}?json=$jsonString"
    }

    private fun addButtons(view: View) {
        view.findViewById<ImageView>(R.id.to_game)?.setOnClickListener {
            proceedToGame()
        }
    }

    private fun proceedToGame() {
        GameActivity.getGameActivity().runGameAfterMoreGamesIsShown()
    }

    fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
        // No active network or no capabilities counts as offline. Only Wi-Fi, cellular or Ethernet
        // transports count as online, so any other transport returns false.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager
            .getNetworkCapabilities(network) ?: return false
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }

    private fun isTablet(): Boolean {
        // A width/height ratio under 1.34 counts as a tablet: 2048x1536 gives 1.33 (tablet), while
        // 1920x1080 gives 1.78 (mobile).
        val aspectRatio = metrics!!.widthPixels.toFloat() / metrics!!.heightPixels.toFloat()
        return aspectRatio < 1.34f
    }

    companion object {
        /**
         * Deletes a file or a directory tree depth-first, removing children before their parent.
         * It stops and returns false at the first failed deletion, and also returns false for
         * null.
         */
        private fun deleteDir(dir: File?): Boolean {
            if (dir != null && dir.isDirectory) {
                val children = dir.list()
                // list() can return null on an I/O error, and then only the directory itself is
                // deleted.
                if (children != null) {
                    for (child in children) {
                        val success = deleteDir(File(dir, child))
                        if (!success) {
                            return false
                        }
                    }
                }
                return dir.delete()
            } else if (dir != null) {
                return dir.delete()
            } else {
                return false
            }
        }
    }
}
