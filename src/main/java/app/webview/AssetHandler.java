/*
 * Serves WebView asset requests from the "app/" folder: each path gets the "app/" prefix before
 * the wrapped AssetsPathHandler resolves it, so "index.html" is read as "app/index.html".
 */
package app.webview;

import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader.AssetsPathHandler;
import androidx.webkit.WebViewAssetLoader.PathHandler;

public  final class AssetHandler implements PathHandler
{
   public final AssetsPathHandler loader;

   public AssetHandler(AssetsPathHandler loader)
   {
      super();
      this.loader = loader;
   }

   @Override
   public final WebResourceResponse handle(String path)
   {
      final String normalizedPath = "app/".concat(path);
      return this.loader.handle(normalizedPath);
   }
}
