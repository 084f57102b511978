/*
 * Exposes methods to the page's JavaScript through the WebView bridge. These calls arrive on a
 * bridge thread, not the UI thread. UI work is therefore posted with runOnUiThread, and messages
 * back to the page go through MainTask in mode 0. The update download runs MainTask in mode 1 on
 * its own thread.
 */
package app.webview

import dispatch.DispatchRunnable
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.provider.Settings
import android.webkit.JavascriptInterface
import com.valbeno.player.MainActivity
import org.json.JSONObject

class JsBridge(@JvmField val activity: MainActivity) {
    @JavascriptInterface
    fun ready() {}

    @JavascriptInterface
    fun installId(): String = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    @JavascriptInterface
    fun platform(): String {
        val pm = activity.packageManager
        // This check comes first, so a device with this feature reports firetv even though it
        // would also pass the TV test below.
        if (pm.hasSystemFeature("amazon.hardware.fire_tv")) return "firetv"
        val tv = (activity.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        return if (tv) "androidtv" else "android"
    }

    @JavascriptInterface
    fun player(json: String) {
        // Malformed JSON is dropped without any reply.
        val o = try { JSONObject(json) } catch (e: Exception) { return }
        activity.runOnUiThread(DispatchRunnable(this, 15, o))
    }

    @JavascriptInterface
    fun exit() {
        activity.runOnUiThread(ActionRunnable(this, 1))
    }

    @JavascriptInterface
    fun openExternal(url: String, title: String): Boolean {
        val act = activity
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse(url), "video/*")
            .putExtra("title", title)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        var ok = false
        try {
            act.runOnUiThread(ActionRunnable(this, 0))
            // ok becomes true only when startActivity returns, so a missing handler makes the
            // method return false to the page.
            act.startActivity(Intent.createChooser(view, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            ok = true
        } catch (e: ActivityNotFoundException) { }
        return ok
    }

    @JavascriptInterface
    fun openUrl(url: String) {
        try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (e: ActivityNotFoundException) {
            // The failure is reported to the page as a toast event instead of as an exception.
            activity.runOnUiThread(MainTask(activity, JSONObject().put("type", "toast").put("msg", "Keine App zum Öffnen gefunden").toString(), 0))
        }
    }

    @JavascriptInterface
    fun installUpdate(url: String) {
        // Non-https URLs are ignored without any reply to the page.
        if (!url.startsWith("https://")) return
        activity.runOnUiThread(MainTask(activity, JSONObject().put("type", "toast").put("msg", "Update wird geladen …").toString(), 0))
        // The download does network I/O, which Android forbids on the UI thread, so it runs on a
        // new thread.
        Thread(MainTask(activity, url, 1)).start()
    }

    @JavascriptInterface
    fun setOrientation(mode: String) { activity.runOnUiThread(DispatchRunnable(this, 14, mode)) }
}
