/*
 * Serves requests the page makes to the app's virtual asset host: a /proxy path fetches the URL in
 * its u parameter natively, follows redirects itself and streams the result back with a permissive
 * CORS header. Every other request goes to the activity's request router. Proxy failures become
 * plain-text responses whose status and reason phrase describe the error. Navigation to any other
 * host is kept out of the WebView.
 */
package app.webview

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.valbeno.player.MainActivity
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

class AssetWebViewClient(private val activity: MainActivity) : WebViewClient() {

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        if (url.host == "appassets.androidplatform.net" && url.path.orEmpty().startsWith("/proxy")) {
            val target = url.getQueryParameter("u")
                ?: return errorResponse(400, "missing u")
            // Only absolute http or https targets are fetched; a relative value or one with
            // another scheme gets 400 before any connection opens.
            if (!target.startsWith("http://") && !target.startsWith("https://")) return errorResponse(400, "bad url")
            try {
                var u = URL(target)
                var hop = 0
                while (true) {
                    val con = (u.openConnection() as HttpURLConnection).apply {
                        // Redirects are handled in the loop so that each hop can be counted.
                        instanceFollowRedirects = false
                        connectTimeout = 15000
                        readTimeout = 60000
                        setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) ExampleApp/1.0")
                        setRequestProperty("Accept-Encoding", "gzip")
                    }
                    val code = con.responseCode
                    // Follow up to five redirects by hand
                    if (code in 300..399 && hop++ < 5) {
                        val loc = con.getHeaderField("Location")
                        con.disconnect()
                        if (loc == null) return errorResponse(502, "redirect without location")
                        u = URL(u, loc)
                        continue
                    }
                    if (code in 300..399) return errorResponse(502, "too many redirects")
                    // Error statuses read errorStream, which may be null, and then the body is
                    // empty; the status itself is passed on unchanged.
                    val raw = if (code >= 400) con.errorStream ?: ByteArrayInputStream(ByteArray(0)) else con.inputStream
                    val body: InputStream = if ("gzip".equals(con.contentEncoding, ignoreCase = true)) GZIPInputStream(raw) else raw
                    val ct = con.contentType ?: "application/octet-stream"
                    // For "text/html; charset=ISO-8859-1", mime becomes text/html and enc becomes
                    // ISO-8859-1; without a charset parameter, enc defaults to utf-8.
                    val mime = ct.substringBefore(';').trim().ifEmpty { "application/octet-stream" }
                    val enc = Regex("charset=([^;]+)", RegexOption.IGNORE_CASE)
                        .find(ct)?.groupValues?.get(1)?.trim() ?: "utf-8"
                    // WebResourceResponse rejects an empty reason phrase, so a missing or blank
                    // one becomes OK.
                    return WebResourceResponse(
                        mime, enc, code, con.responseMessage?.ifBlank { "OK" } ?: "OK",
                        mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "no-store"), body
                    )
                }
            } catch (e: Exception) {
                // The exception's class name keeps the reason phrase non-empty even when the
                // message is null.
                return errorResponse(502, e.javaClass.simpleName + ": " + (e.message ?: ""))
            }
        }
        // Only https requests on the mount's authority and below its base path are served locally
        return activity.requestRouter.shouldInterceptRequest(url)
    }

    // A plain-text error response with the proxy's CORS header
    private fun errorResponse(code: Int, msg: String) = WebResourceResponse(
        "text/plain", "utf-8", code, msg, mapOf("Access-Control-Allow-Origin" to "*"), ByteArrayInputStream(msg.toByteArray())
    )

    /**
     * Returning true for any other host stops it from loading in the WebView.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        request.url.host != "appassets.androidplatform.net"
}
