/*
 * Performs HTTP work for the app: loading pages into a WebView, posting form data, and downloading
 * text or binary bodies, with identifying request headers attached only when the target host is
 * one of a fixed list of hosts or their subdomains. Most public entry points go through
 * getConnection, which opens the connection, optionally adds those headers via
 * getHeadersForWebView, writes any form body and retries when the response is not 200. Callers
 * then read the body from the returned connection and disconnect it. The class keeps no shared
 * mutable state that the shown code depends on.
 */
package com.quanetix.android.sync;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import com.quanetix.android.MainActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PropsLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class HttpConn {
  public static final String TAG = "ub-httpconn";

  /**
   * Custom request header names; getHeadersForWebView and testHttpWithHeaders put values under
   * these keys.
   */
  private static final String DISTRIBUTOR_KEY_HEADER_NAME = "ub-dk";
  private static final String CUSTOMER_KEY_HEADER_NAME = "ub-ck";
  private static final String DEVICE_ID_HEADER_NAME = "ub-clid";
  private static final String PLATFORM_HEADER_NAME = "ub-pl";
  private static final String CREATOR_ID_HEADER_NAME = "ub-cid";
  private static final String PARTNER_ID_HEADER_NAME = "ub-pid";

  /**
   * Hosts allowed to receive the identifying headers; isHostOrSubdomain also matches any subdomain
   * of each entry.
   */
  public static final String[] UNBOUND_OWNED_HOSTS = new String[] {
    "publisher-a.example", "publisher-b.example", "publisher-c.example", "publisher-d.example", "publisher-e.example",
    "publisher-f.example", "publisher-g.example", "publisher-h.example", "publisher-i.example",
    "publisher-j.example", "publisher-k.example", "publisher-l.example", "publisher-m.example", "publisher-n.example",
    "publisher-o.example", "publisher-p.example", "publisher-a.example", "publisher-q.example",
    "publisher-r.example", "publisher-s.example"
  };

    /**
     * When getConnectionType reports -1, the bundled offline page is shown instead of the URL. A
     * URL that fails to parse is still loaded, but with no extra headers, since the host check
     * needs a parsed URL.
     */
    public static void loadUrlWithHeaders(Activity act, WebView webView, String url) {
        if (MainActivity.getConnectionType(act) == -1) {
          Logr.i(TAG, "MainActivity qpi, trial expired, no connection");
          webView.loadUrl("file:///android_asset/us-offline-message.html");
        } else {
          URL urlParsed = null;

          try {
            urlParsed = new URL(url);
          } catch (MalformedURLException e) {
            e.printStackTrace();
          }

          if (urlParsed != null) {
            HashMap<String, String> headers = getHeadersForWebView(urlParsed,
                PropsLoader.getProperties(act).getCustomerKey(), UBActivity.getDeviceID(act), UBActivity.getPlatform(act),
                PropsLoader.getCreatorId(act), UBActivity.getPartnerId(act));
            // For hosts not in the list, the map is empty, so this behaves like a plain load.
            webView.loadUrl(url, headers);
          } else {
            webView.loadUrl(url);
          }
        }
    }

    /**
     * Builds the header map for the first listed host that matches, then stops scanning. Empty or
     * null values are left out, and the fixed distributor key is always added for a matching host.
     * A non-matching host yields an empty map, never null.
     */
    private static HashMap<String, String> getHeadersForWebView(URL urlParsed, String customerKey, String deviceId, String platform, String creatorId, String partnerId) {
      HashMap<String, String> headers = new HashMap<String, String>();
      String host = urlParsed.getHost();

      for (String uboHost : UNBOUND_OWNED_HOSTS) {
        if (isHostOrSubdomain(host, uboHost)) {
          Log.i(TAG, "adding headers for webview, url: " + urlParsed);

          if (customerKey != null && !customerKey.isEmpty()) {
            Log.i(TAG, " adding " + CUSTOMER_KEY_HEADER_NAME + " header");
            headers.put(CUSTOMER_KEY_HEADER_NAME, customerKey);
          }

          if (deviceId != null && !deviceId.isEmpty()) {
            Log.i(TAG, " adding " + DEVICE_ID_HEADER_NAME + " header: " + deviceId);
            headers.put(DEVICE_ID_HEADER_NAME, deviceId);
          }

          if (platform != null && !platform.isEmpty()) {
            Log.i(TAG, " adding " + PLATFORM_HEADER_NAME + " header: " + platform);
            headers.put(PLATFORM_HEADER_NAME, platform);
          }

          if (creatorId != null && !creatorId.isEmpty()) {
            Log.i(TAG, " adding " + CREATOR_ID_HEADER_NAME + " header: " + creatorId);
            headers.put(CREATOR_ID_HEADER_NAME, creatorId);
          }

          headers.put(DISTRIBUTOR_KEY_HEADER_NAME, "46");

          if (partnerId != null && !partnerId.isEmpty()) {
            Log.i(TAG, " adding " + PARTNER_ID_HEADER_NAME + " header: " + partnerId);
            headers.put(PARTNER_ID_HEADER_NAME, partnerId);
          }

          break;
        }
      }

      return headers;
    }

    private static boolean isHostOrSubdomain(String host, String domain) {
      if (host == null || domain == null) {
        return false;
      }

      String h = host.toLowerCase(Locale.ROOT);
      String d = domain.toLowerCase(Locale.ROOT);
      return h.equals(d) || h.endsWith("." + d);
    }

  /**
   * Buffer size for every streamed read in this class.
   */
  private static final int CHUNK_SIZE = 16384;
  private static final int NUM_TRIES = 3;
  private static final boolean USE_HEADERS = true;

  /**
   * Returns a connected HttpURLConnection with a 200 response, or null. A non-null names list
   * switches the request to POST even when it is empty, but no body is written then. values must
   * have at least as many entries as names. Only the connect timeout is set here.
   */
  private static HttpURLConnection getConnection(String url, ArrayList<String> names, ArrayList<String> values,
          int timeout, boolean useUBHeaders, String customerKey, String deviceId, String platform, String creatorId, String partnerId) {
    boolean valid = false;
    HttpURLConnection con = null ;
    int tries = 0;

    try {
      // The loop condition allows up to four attempts: tries is checked as 0, 1 and 2 and passes,
      // then fails at 3. Any exception leaves the loop at once without another try.
      do {
        Log.i(TAG, "HttpConn.getConnection, urlStr: " + url);
        URL useUrl = new URL(url);
        con = (HttpURLConnection)useUrl.openConnection();
        con.setUseCaches(false);
        con.setConnectTimeout(timeout);

        if (useUBHeaders) {
          setUBHeadersAsRequestProperties(con, useUrl, customerKey, deviceId, platform, creatorId, partnerId);
        }

        if (names != null) {
          con.setRequestMethod("POST");
          con.setDoOutput(true);
          con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
          int size = names.size();

          if (size > 0) {
            String query = "";

            // Only values are encoded; names go in as given. For example, names [a,b] with values
            // ["x y","z"] gives "a=x%20y&b=z" once the trailing "&" is removed below.
            for (int i = 0; i < size; i++) {
              query += names.get(i) + "=" + Uri.encode(values.get(i)) + "&";
            }

            query = query.substring(0, query.length()-1);
            Log.i(TAG, " query: " + query);
            OutputStream os = new BufferedOutputStream(con.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();
          }
        }

        // getResponseCode sends the request and waits for the status, so the body must already be
        // written and closed above.
        int respCode = con.getResponseCode();
        valid = true;

        if (respCode != HttpURLConnection.HTTP_OK) {
          Log.e(TAG, "connection failed, url: " + useUrl + ", responseCode: " + respCode);
          // A short pause before the next attempt. The failed connection is dropped so that a null
          // return signals failure when no attempt succeeds.
          Thread.sleep(500);
          valid = false;

          try {
            con.disconnect();
          } catch (Exception e2) {
          }

          con = null;
        }
      } while (!valid && tries++ < NUM_TRIES);
    }
    catch (MalformedURLException e) { Log.e(TAG, " mue: " + e); }
    catch (IOException e) { Log.e(TAG, " ioe: " + e); }
    catch (InterruptedException e) { Log.e(TAG, " ie: " + e); }

    return con;
  }

  /**
   * Copies the host-filtered header map onto the connection, so non-listed hosts get no extra
   * properties.
   */
  private static void setUBHeadersAsRequestProperties(HttpURLConnection con, URL useUrl,
      String customerKey, String deviceId, String platform, String creatorId, String partnerId) {
    HashMap<String, String> headers = getHeadersForWebView(useUrl, customerKey, deviceId, platform, creatorId, partnerId);
    for (String name : headers.keySet()) {
      con.setRequestProperty(name, headers.get(name));
    }
  }

  /**
   * Sends a header-less GET with a 5 second connect timeout. Returns null when no 200 response was
   * obtained.
   */
  public static String getContentType(String urlStr) {
    HttpURLConnection con = getConnection(urlStr, null, null, 5000, false, null, null, null, null, null);
    String type = con != null ? con.getContentType() : null;
    if (con != null) con.disconnect();
    return type;
  }

  /**
   * Returns the response body decoded with the platform default charset. Returns "" when the
   * connection failed or nothing was read, and a partial body if reading breaks off with an
   * IOException.
   */
  public static String httpPost(String urlStr, ArrayList<String> names, ArrayList<String> values, boolean useUBHeaders,
      String customerKey, String deviceId, String platform, String creatorId, String partnerId) throws UnknownHostException {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    HttpURLConnection con = getConnection(urlStr, names, values, 5000, useUBHeaders, customerKey, deviceId, platform, creatorId, partnerId);

    if (con != null) {
      try {
        // read results
        InputStream is = con.getInputStream();
        byte[] buff = new byte[CHUNK_SIZE];
        int numRead;

        // Stops at end of stream (-1). A read of 0 would also end the loop.
        do {
          numRead = is.read(buff, 0, CHUNK_SIZE);

          if (numRead > 0) {
            result.write(buff, 0, numRead);
          }
        } while (numRead > 0);

        is.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      con.disconnect();
    }

    return result.toString();
  }

  /**
   * Appends to both lists together so that index i of names pairs with index i of values, which
   * getConnection relies on when building the query.
   */
  public static void addNV(ArrayList<String> names, ArrayList<String> values, String name, String val) {
    names.add(name);
    values.add(val);
  }

  /**
   * Streams the body either to fos or into chunkTo; fos wins when both are given, and nothing is
   * read when both are null. With chunkTo, bytes are copied at offset totalRead, so the array must
   * be large enough for the whole body or arraycopy throws. Returns the byte count, or 0 on
   * failure.
   */
  public static int readBinaryUrlToFileOrArray(FileOutputStream fos, byte[] chunkTo, String urlStr, UpdateStatus update, int progId, boolean useUBHeaders,
      String customerKey, String deviceId, String platform, String creatorId, String partnerId) {
    long expected_filesize = 0;
    long totalRead = 0;
    // This URL marker only turns on extra per-chunk logging in the array branch.
    boolean hopkins = urlStr.contains("x=SD6");
    HttpURLConnection con = getConnection(urlStr, null, null, 2000, useUBHeaders, customerKey, deviceId, platform, creatorId, partnerId);
    long lastPercentComplete = -1;

    if (con != null) {
      try {
        InputStream is = con.getInputStream();
        // getContentLength returns -1 when the server does not announce a length. That disables
        // progress updates and is accepted by the size check below.
        expected_filesize = con.getContentLength();

        if (fos != null) {
          // read results
          byte[] buff = new byte[CHUNK_SIZE];

          while(true) {
            int numRead = is.read(buff, 0, CHUNK_SIZE);

            if(numRead == -1) {
              break;
            }

            fos.write(buff, 0, numRead);
            totalRead += numRead;
            lastPercentComplete = updateProgress(update, totalRead, expected_filesize, lastPercentComplete, progId);
            boolean breakLoop = failBehaviorTest(totalRead, expected_filesize, progId);

            if (breakLoop) {
              break;
            }
          }
        } else if (chunkTo != null) {
          // read results
          byte[] buff = new byte[CHUNK_SIZE];
          totalRead = 0;

          while(true) {
            int numRead = is.read(buff, 0, CHUNK_SIZE);

            if(numRead == -1) {
              break;
            }

            if (hopkins) {
              Log.i(TAG + "2", "numBytesRead: " + numRead);
            }

            // The cast to int limits the array branch to bodies under 2 GB.
            System.arraycopy(buff, 0, chunkTo, (int)totalRead, numRead);
            if (hopkins) {
              Log.i(TAG + "2", "wrote bytes");
            }
            totalRead += numRead;
            if (hopkins) {
              Log.i(TAG + "2", "totalRead: " + totalRead);
            }

            lastPercentComplete = updateProgress(update, totalRead, expected_filesize, lastPercentComplete, progId);
            boolean breakLoop = failBehaviorTest(totalRead, expected_filesize, progId);

            if (breakLoop) {
              break;
            }
          }
        }

        is.close();
      } catch (IOException | InterruptedException e) {
        Log.e(TAG, "HttpConn.readBinaryUrlToFile, e: " + e);
        // Any read error discards the count, so both the file and array paths report 0.
        totalRead = 0;
      }
      con.disconnect();

      // A download cut short, with fewer bytes than the server announced, counts as failed.
      if (chunkTo != null) {
        // The array path returns whatever was read, with no check against the announced length.
        return (int)totalRead;
      } else if (totalRead > 0 && (expected_filesize < 0 || totalRead == expected_filesize)) {
        return (int)totalRead;
      } else {
        Log.e(TAG, "HttpConn.readBinaryUrlToFile, file size is wrong, expected: " + expected_filesize + ", read: " + totalRead);
        return 0;
      }
    } else {
      return 0;
    }
  }

  /**
   * True when a and b differ by at most epsilon. For example, (98, 100, 2) and (101, 100, 2) are
   * true, and (97, 100, 2) is false.
   */
  private static boolean isEffectivelyEqual(long a, long b, int epsilon) {
    return (a < b && epsilon + a >= b) || (a > b && a - epsilon <= b) || a == b;
  }

  private static int failCtr = 0;

  // hook for simulating download failures; never asks the caller to stop
  private static boolean failBehaviorTest(long numBytesRead, long contentLength, int progId) throws InterruptedException {
    if (-2 == progId) {
      long curPercentComplete = numBytesRead * 100 / contentLength;
    }

    return false;
  }

  /**
   * Reports progress only after it has grown by at least 5 points since the last report. Starting
   * from -1, with 200000 expected bytes, a first read of 16384 gives 8% and is reported, 32768
   * gives 16% and is reported, and 40000 gives 20% and is skipped. 100% is never sent. Nothing
   * happens without an update target or a known length.
   */
  private static long updateProgress(UpdateStatus update, long numRead, long expectedBytes, long lastPercentComplete, int progId) {
    if (update != null && expectedBytes > 0) {
      long newCheckPoint = 5;
      long curPercentComplete = numRead * 100 / expectedBytes;

      if (curPercentComplete >= lastPercentComplete + newCheckPoint) {
        if (curPercentComplete < 100) {
          update.setProg(progId, (int)curPercentComplete);
        }

        lastPercentComplete = curPercentComplete;
      }
    }

    return lastPercentComplete;
  }

  /**
   * With inline set, the body is read line by line and each line gets "\n", so CRLF endings become
   * LF and a final newline is added. Otherwise, the raw bytes are decoded with the default
   * charset. Any failure gives "" or whatever was read before it.
   */
  public static String readUrlToString(String url, boolean inline, boolean useUBHeaders, String customerKey, String deviceId, String platform, String creatorId, String partnerId) {
    StringBuilder sb = new StringBuilder();
    HttpURLConnection con = getConnection(url, null, null, 2000, useUBHeaders, customerKey, deviceId, platform, creatorId, partnerId);

    if (con != null) {
      try {
        if (inline) {
          LineNumberReader lnr = new LineNumberReader(new InputStreamReader(con.getInputStream()));
          String line = null;
          do {
            line = lnr.readLine();
            if (line != null) {
              sb.append(line).append('\n');
            }
          } while (line != null);
          lnr.close();
        }
        else {
          // read results
          BufferedInputStream is = new BufferedInputStream(con.getInputStream());
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          byte[] buff = new byte[CHUNK_SIZE];
          int nRead;

          do {
            nRead = is.read(buff, 0, CHUNK_SIZE);

            if (nRead > 0) {
              bytes.write(buff, 0, nRead);
            }
          }
          while(nRead > 0);
          sb.append(bytes.toString());
        }
      } catch (IOException e) {
        Log.e(TAG, "HttpConn.readUrlToString: "+e);
      }
      con.disconnect();
    }

    return sb.toString();
  }

  /**
   * Runs readUrlToString on a new thread and hands the result to the Handler as Message.obj, so
   * the handler's own thread receives the string. The thread is not kept, so callers cannot cancel
   * or join it.
   */
  public static void getWebDataInThread(final String url, final Handler postThreadHandler, final boolean useUBHeaders, final String customerKey, final String deviceId, final String platform, final String creatorId, final String partnerId) {
    new Thread(new Runnable() {
        public void run() {
          String dataFromWeb = readUrlToString(url, false, useUBHeaders, customerKey, deviceId, platform, creatorId, partnerId);
          Message m = new Message();
          m.obj = dataFromWeb;
          postThreadHandler.sendMessage(m);
          // Logs at most the first 50 characters of the result.
          Log.i(TAG, "HttpConn.getWebDataInThread, dataFromWeb: " + (dataFromWeb != null ? dataFromWeb.substring(0, Math.min(50, dataFromWeb.length())) : "null"));
        }
    }).start();
  }

  /**
   * Sends the request directly, without getConnection, so there are no retries and no host check.
   * The device id header is always set, even when null or empty, while the customer key is set
   * only when non-empty.
   */
  public static String testHttpWithHeaders(String urlString, String customerKey, String deviceId, ArrayList<String> gets, ArrayList<String> vals) {
    HttpURLConnection urlConnection = null;

    try {
      URL url = new URL(urlString);
      urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setRequestMethod("GET");
    } catch (IOException e) {
      e.printStackTrace();
      return "";
    }

    urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=utf-8");

    if (customerKey != null && !customerKey.isEmpty()) {
      urlConnection.setRequestProperty(CUSTOMER_KEY_HEADER_NAME, customerKey);
    }

    urlConnection.setRequestProperty(DEVICE_ID_HEADER_NAME, deviceId);
    urlConnection.setUseCaches(false);
    urlConnection.setDoInput(true);
    urlConnection.setDoOutput(true);
    StringBuilder sb = new StringBuilder();
    String query = "";

    // The same name=value joining as in getConnection, with the final "&" trimmed. It is skipped
    // when gets is null or empty, so an empty body is sent.
    if (gets != null && gets.size() > 0) {
      int size = gets.size();

      for (int i = 0; i < size; i++) {
        query += gets.get(i) + "=" + Uri.encode(vals.get(i)) + "&";
      }

      query = query.substring(0, query.length()-1);
    }

    try {
      // The output stream is opened even when the query is empty, so every call sends a request
      // body.
      OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

      if (!query.isEmpty()) {
        writer.write(query);
      }

      writer.flush();
      writer.close();
      os.close();
      int respCode = urlConnection.getResponseCode();

      // The body is read only on 200; any other status, or an IOException, returns "".
      if (respCode == HttpURLConnection.HTTP_OK) {
        // read results
        byte[] buff = new byte[2048];
        InputStream is = urlConnection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int nRead;

        do {
          nRead = is.read(buff, 0, 2048);

          if (nRead > 0) {
            bytes.write(buff, 0, nRead);
          }
        } while(nRead > 0);
        sb.append(bytes.toString());

        is.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    return sb.toString();
  }
}
