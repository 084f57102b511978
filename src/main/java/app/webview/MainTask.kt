/*
 * Runs one of two jobs, chosen by mode. Mode 0 passes data as a string to the page's
 * JSPNativeEvent function and must run on the UI thread. Any other mode treats data as a URL and
 * downloads an APK. It accepts the APK only if its package name and signer set match the installed
 * app, then posts an install intent to the UI thread. Any failure is reported back as a mode 0
 * toast event.
 */
package app.webview

import dispatch.DispatchRunnable
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import com.valbeno.player.MainActivity
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class MainTask(
    private val activity: MainActivity,
    private val data: String,
    private val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            // Deliver a JSON event to the page
            0 -> {
                val ctx = activity
                // Events for a destroyed activity are dropped.
                if (ctx.isDestroyed) return
                // JSONObject.quote turns data into a JS string literal, so the page receives text
                // it must parse; the && guard skips the call when the function is not defined.
                ctx.webView.evaluateJavascript(
                    "window.JSPNativeEvent&&JSPNativeEvent(" + JSONObject.quote(data) + ")",
                    null
                )
            }
            // Download the APK at data and hand it to the package installer
            else -> {
                try {
                    val ctx = activity
                    // A single fixed file in the cache is overwritten on each update.
                    val file = File(ctx.cacheDir, "update.apk")
                    val conn = URL(data).openConnection() as HttpURLConnection
                    conn.connectTimeout = 15000
                    conn.readTimeout = 60000
                    conn.instanceFollowRedirects = true
                    // error throws IllegalStateException, which the catch below turns into the
                    // failure toast.
                    if (conn.responseCode != 200) error("HTTP " + conn.responseCode)
                    conn.inputStream.use { input ->
                        FileOutputStream(file).use { out ->
                            val buf = ByteArray(8192); var n = input.read(buf)
                            while (n >= 0) { out.write(buf, 0, n); n = input.read(buf) }
                        }
                    }
                    if (!isSignedLikeThisApp(ctx, file)) error("package does not match installed app")
                    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
                    val install = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    ctx.runOnUiThread(DispatchRunnable(ctx, 16, install))
                } catch (e: Exception) {
                    val onUi = activity
                    val toast = JSONObject().put("type", "toast")
                        .put("msg", "Update fehlgeschlagen").put("bad", true).toString()
                    onUi.runOnUiThread(MainTask(onUi, toast, 0))
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun isSignedLikeThisApp(ctx: MainActivity, apk: File): Boolean {
        val pm = ctx.packageManager
        // An archive that cannot be parsed gives null and is rejected.
        val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != ctx.packageName) return false
        val installed = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
        // Signatures are compared as sets: an APK signed by exactly the installed app's
        // certificates passes, an extra or different signer fails, and an empty set is rejected.
        val a = archive.signatures?.toSet() ?: return false
        val b = installed.signatures?.toSet() ?: return false
        return a.isNotEmpty() && a == b
    }
}
