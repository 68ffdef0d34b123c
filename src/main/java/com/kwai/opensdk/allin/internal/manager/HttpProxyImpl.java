package com.kwai.opensdk.allin.internal.manager;

import com.kwai.opensdk.allin.internal.utils.NetUtil;
import com.kwai.opensdk.common.globalconfig.HttpProxy;

import java.util.Map;

/**
 * The host's HttpProxy for the open SDK: thin wrappers over NetUtil. Each call builds a default request from the given header map and
 * returns the response body as a String.
 */
public class HttpProxyImpl implements HttpProxy {

    private static final String TAG = "HttpProxyImpl";

    public String get(String url, Map<String, String> values, Map<String, String> header) {
        return NetUtil.get(url, values, NetUtil.getDefaultRequestBuild(header));
    }

    public String postData(String url, Map<String, String> params, String data, Map<String, String> headersMap) {
        return NetUtil.postData(url, params, data, NetUtil.getDefaultRequestBuild(headersMap));
    }


    /**
     * post请求
     */
    public String postFrom(String url, Map<String, String> params, Map<String, String> headersMap) {
        return NetUtil.postFrom(url, params, NetUtil.getDefaultRequestBuild(headersMap));
    }

    /**
     * post JSON请求
     */
    public String postFormJSON(String url, Map<String, String> params, Map<String, String> headersMap) {

        return NetUtil.postFormJSON(url, params, NetUtil.getDefaultRequestBuild(headersMap));
    }

}
