/*
 * Checks that the main activity's WebView client serves requests to the proxy path on the
 * app-assets host. The client fetches the URL named in the u query parameter and answers with a
 * WebResourceResponse. The constructor registers handlers on the server that PageShadow.server()
 * supplies, and each test builds target URLs against that server. proxy sends a request through
 * shouldInterceptRequest, fetch URL-encodes a target into u, and body decodes the data with the
 * encoding the response reports.
 */
package app.webview;

import static app.webview.PageShadow.request;
import static app.webview.PageShadow.respond;
import static app.webview.PageShadow.url;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.valbeno.player.MainActivity;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class ProxyTest
{
   /**
    * Each test runs on a new instance, so every test gets its own activity and server.
    */
   private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
   private final HttpServer server = PageShadow.server();

   public ProxyTest() throws Exception
   {
      // The body is ISO-8859-1, not UTF-8, so fetchesForThePage only passes if the proxy keeps the
      // charset from Content-Type.
      server.createContext("/text", exchange -> respond(exchange, 200, "text/plain; charset=ISO-8859-1", "Grüße".getBytes("ISO-8859-1")));
      server.createContext("/gone", exchange -> respond(exchange, 410, "text/html", "weg".getBytes(UTF_8)));
      server.createContext("/moved", exchange ->
      {
         exchange.getResponseHeaders().add("Location", "/text");
         // The redirect has an empty body and a relative Location, so the expected "Grüße" can
         // only come from following it to /text.
         respond(exchange, 302, "text/plain", new byte[0]);
      });
      server.createContext("/packed", exchange ->
      {
         ByteArrayOutputStream packed = new ByteArrayOutputStream();
         // Closing the gzip stream before toByteArray writes its trailer, and without that the
         // compressed data would be incomplete.
         try(GZIPOutputStream gzip = new GZIPOutputStream(packed))
         {
            gzip.write("{\"a\":1}".getBytes(UTF_8));
         }
         exchange.getResponseHeaders().add("Content-Encoding", "gzip");
         respond(exchange, 200, "application/json", packed.toByteArray());
      });
   }

   @After
   public void stop()
   {
      server.stop(0);
   }

   private WebResourceResponse proxy(String query)
   {
      WebViewClient client = shadowOf(activity.web).getWebViewClient();
      // The query is appended unchanged, so an empty query sends no u parameter at all.
      return client.shouldInterceptRequest(activity.web, request("https://appassets.androidplatform.net/proxy" + query));
   }

   private WebResourceResponse fetch(String url) throws Exception
   {
      // Encoding keeps the target's ":", "/" and any "&" from being read as part of the proxy's
      // own query.
      return proxy("?u=" + URLEncoder.encode(url, "UTF-8"));
   }

   private static String body(WebResourceResponse response) throws Exception
   {
      // Decoding with the reported encoding means a wrong charset from the proxy shows up as wrong
      // text.
      return new String(response.getData().readAllBytes(), response.getEncoding());
   }

   @Test
   public void fetchesForThePage() throws Exception
   {
      WebResourceResponse text = fetch(url(server, "/text"));
      assertEquals(200, text.getStatusCode());
      assertEquals("text/plain", text.getMimeType());
      assertEquals("ISO-8859-1", text.getEncoding());
      assertEquals("Grüße", body(text));
      assertEquals("*", text.getResponseHeaders().get("Access-Control-Allow-Origin"));

      assertEquals("Grüße", body(fetch(url(server, "/moved"))));
      WebResourceResponse packed = fetch(url(server, "/packed"));
      assertEquals("application/json", packed.getMimeType());
      assertEquals("{\"a\":1}", body(packed));

      WebResourceResponse gone = fetch(url(server, "/gone"));
      assertEquals(410, gone.getStatusCode());
      assertEquals("weg", body(gone));
   }

   @Test
   public void refusesBadRequestsAndReportsFailures() throws Exception
   {
      // Even a refused request carries the CORS header.
      WebResourceResponse missing = proxy("");
      assertEquals(400, missing.getStatusCode());
      assertEquals("*", missing.getResponseHeaders().get("Access-Control-Allow-Origin"));
      // A non-HTTP scheme is rejected before any fetch.
      assertEquals(400, fetch("file:///etc/passwd").getStatusCode());
      // A target that cannot be reached must become 502 with a plain-text body.
      WebResourceResponse down = fetch("http://127.0.0.1:9/");
      assertEquals(502, down.getStatusCode());
      assertEquals("text/plain", down.getMimeType());
   }
}
