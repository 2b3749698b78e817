/*
 * Gates HTTP access on EngineHolder.isNetworkAvailable() before handing work to HttpClient2. When
 * the network is unavailable, the two connection openers return null, while openStream and
 * fetchResponse throw NetworkException, so callers must handle both styles.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class HttpRequestHelper {
   public static HttpURLConnection openConnection(String url) {
      return !EngineHolder.isNetworkAvailable() ? null : HttpClient2.openConnection(url);
   }

   /**
    * Opens a partial GET for an inclusive byte range, with a 15 s connect timeout, a 45 s read
    * timeout and no caching; returns null when the network is unavailable.
    */
   public static HttpURLConnection openRangeConnection(String url, String userAgent, long startBytes, long endBytes) throws IOException {
      if (EngineHolder.isNetworkAvailable()) {
         HttpURLConnection connection = openConnection(url);
         connection.setConnectTimeout(15000);
         connection.setReadTimeout(45000);
         connection.setRequestMethod("GET");
         connection.setDoInput(true);
         connection.setUseCaches(false);
         connection.setRequestProperty("User-Agent", userAgent);
         // For example, startBytes 0 and endBytes 1023 give "bytes=0-1023", which requests the
         // first 1024 bytes.
         String range = "bytes=" + startBytes + "-" + endBytes;
         connection.setRequestProperty("Range", range);
         // Connects before returning, so callers receive an already-open connection and can read
         // the response code or stream directly.
         connection.connect();
         return connection;
      } else {
         return null;
      }
   }

   public static InputStream openStream(String url, String userAgent) throws NetworkException, IllegalStateException, IOException {
      if (!EngineHolder.isNetworkAvailable()) {
         throw new NetworkException();
      } else {
         return HttpClient2.openStream(url, userAgent);
      }
   }

   public static HttpResult fetchResponse(String url, String userAgent) throws NetworkException, ResponseException, Exception {
      if (!EngineHolder.isNetworkAvailable()) {
         throw new NetworkException();
      } else {
         try {
            return HttpClient2.fetchResponse(url, userAgent);
         } catch (Exception e) {
            throw e;
         }
      }
   }
}
