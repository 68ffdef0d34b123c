/*
 * Sends HTTP requests and returns the response body as a string, or null on any failure. Each
 * public method first asks GlobalConfigHolder for an HttpProxy and, if there is one, hands the
 * call to it unchanged. Otherwise it shapes the params into a query string, a form body or a JSON
 * body and passes them to doRequest, which makes a blocking HttpURLConnection call.
 */
package com.kwai.opensdk.common.util;

import com.kwai.opensdk.common.globalconfig.GlobalConfigHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public final class HttpUtil {

  public static String httpGet(String url,
      Map<String, String> params, Map<String, String> headers) {
    if (GlobalConfigHolder.getHttpProxy() != null) {
      return GlobalConfigHolder.getHttpProxy().get(url, params, headers);
    } else {
      // The params go into the query string, and no body is sent.
      return doRequest(url, params, null, true, false, headers);
    }

  }

  public static String httpPostForm(String url,
      Map<String, String> params, Map<String, String> headers) {
    if (GlobalConfigHolder.getHttpProxy() != null) {
      return GlobalConfigHolder.getHttpProxy().postFrom(url, params, headers);
    } else {
      // The params are url-encoded into the body rather than the query string, and the form
      // Content-Type is set.
      return doRequest(url, null, buildFormBody(params), false, true, headers);
    }

  }

  public static String httpPostJson(String url,
      Map<String, String> params, Map<String, String> headers) {
    if (GlobalConfigHolder.getHttpProxy() != null) {
      return GlobalConfigHolder.getHttpProxy().postFormJSON(url, params, headers);
    } else {
      // The params become a flat JSON object whose values are all strings.
      return doRequest(url, null, buildJsonBody(params), false, false, headers);
    }
  }

  /**
   * Posts data as a JSON body, with params in the query string.
   */
  public static String httpPostData(String url,
      Map<String, String> params, String data, Map<String, String> headers) {
    if (GlobalConfigHolder.getHttpProxy() != null) {
      return GlobalConfigHolder.getHttpProxy().postData(url, params, data, headers);
    } else {
      // Unlike httpPostJson, data is written exactly as given, so the caller must pass it already
      // serialized.
      return doRequest(url, params, data, false, false, headers);
    }
  }

  /**
   * Returns the body only for status 200; any other status, and any exception or error (which is
   * logged), gives null. The connect timeout is 10 s and each read may take 5 s.
   */
  private static String doRequest(String urlStr, Map<String, String> params, String postBody,
      boolean isGet, boolean isPostForm, Map<String, String> headers) {
    HttpURLConnection conn = null;
    BufferedReader reader = null;
    try {
      urlStr = appendQuery(urlStr, params);
      URL url = new URL(urlStr);
      conn = (HttpURLConnection) url.openConnection();
      conn.setReadTimeout(5000);
      conn.setConnectTimeout(10000);

      // Caller headers are applied first, so for a POST the Content-Type set below replaces any
      // Content-Type the caller gave.
      if (headers != null && headers.size() > 0) {
        for (String key : headers.keySet()) {
          conn.setRequestProperty(key, headers.get(key));
        }
      }

      if (!isGet) {
        if (!isPostForm) {
          conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        } else {
          conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        }
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        OutputStream os = conn.getOutputStream();
        // A null body, as the builders give for an empty JSON map or a null form map, is sent empty.
        if (postBody != null) {
          os.write(postBody.getBytes());
        }
        os.flush();
        os.close();
      } else {
        conn.setRequestMethod("GET");
      }

      if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        final InputStream is = conn.getInputStream();
        reader = new BufferedReader(new InputStreamReader(is));
        StringBuffer response = new StringBuffer();
        String line = "";
        // readLine drops line breaks, so a multi-line body comes back joined into one line.
        while ((line = reader.readLine()) != null) {
          response.append(line);
        }
        return response.toString();
      }
    } catch (MalformedURLException e) {
      Logger.e("NetUtil", e.getMessage());
    } catch (IOException e) {
      Logger.e("NetUtil", e.getMessage());
    } catch (Exception e) {
      Logger.e("NetUtil", e.getMessage());
    } catch (Throwable e) {
      Logger.e("NetUtil", e.getMessage());
    } finally {
      // The connection is disconnected in both the success and failure paths.
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          Logger.e("NetUtil", e.getMessage());
        }
      }
      if (conn != null) {
        conn.disconnect();
      }
    }
    return null;
  }

  /**
   * Appends the params after ?, or after & when the URL already has a query; keys go in raw and
   * values are UTF-8 url-encoded, with null values skipped. E.g. "/p" with {q: "a b"} becomes
   * "/p?q=a+b".
   */
  private static String appendQuery(String urlStr, Map<String, String> params) {
    if (params == null) {
      return urlStr;
    }
    StringBuilder sb = new StringBuilder(urlStr);
    if (urlStr.contains("?")) {
      sb.append("&");
    } else {
      sb.append("?");
    }
    for (String key : params.keySet()) {
      String value = params.get(key);
      if (value == null) {
        continue;
      }
      sb.append(key);
      sb.append("=");
      try {
        sb.append(URLEncoder.encode(value, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        Logger.e("NetUtil", e.getMessage());
      }
      sb.append("&");
    }
    // drops the trailing separator
    sb.deleteCharAt(sb.length() - 1);
    // When the map is empty or all its values are null, the deletion above removes the ? or &
    // itself, so the URL comes back unchanged.
    return sb.toString();
  }

  /**
   * Uses the same key=value& encoding as appendQuery; a null map gives null, and an empty map
   * gives an empty string.
   */
  private static String buildFormBody(Map<String, String> bodyParams) {
    if (bodyParams == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (String key : bodyParams.keySet()) {
      String value = bodyParams.get(key);
      if (value == null) {
        continue;
      }
      sb.append(key);
      sb.append("=");
      try {
        sb.append(URLEncoder.encode(value, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        Logger.e("NetUtil", e.getMessage());
      }
      sb.append("&");
    }
    // Guards the empty case, where there is no trailing & to remove.
    if (sb.length() > 0) {
      sb.deleteCharAt(sb.length() - 1);
    }
    return sb.toString();
  }

  private static String buildJsonBody(Map<String, String> bodyParams) {
    if (bodyParams == null || bodyParams.size() == 0) {
      return null;
    }
    JSONObject jsonObject = new JSONObject();
    try {
      for (String key : bodyParams.keySet()) {
        String value = bodyParams.get(key);
        // Null values are skipped, so a map holding only nulls yields "{}" rather than null.
        if (value == null) {
          continue;
        }
        jsonObject.put(key, bodyParams.get(key));
      }
    } catch (Exception e) {
      // keep whatever was added before the failure
    }
    return jsonObject.toString();
  }
}
