/*
 * Transport the host can supply; when GlobalConfigHolder returns one, HttpUtil maps httpGet,
 * httpPostForm, httpPostJson and httpPostData onto get, postFrom, postFormJSON and postData.
 */
package com.kwai.opensdk.common.globalconfig;

import java.util.Map;

public interface HttpProxy {

  String get(String url, Map<String, String> params, Map<String, String> header);

  String postData(String url, Map<String, String> params, String data, Map<String, String> header);

  String postFrom(String url, Map<String, String> params, Map<String, String> header);

  String postFormJSON(String url, Map<String, String> params, Map<String, String> header);

}
