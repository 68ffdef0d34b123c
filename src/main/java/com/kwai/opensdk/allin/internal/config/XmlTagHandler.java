/*
 * Reads one config-XML tag: SdkDataLoader calls handler() at each start tag named by handlerTag().
 */
package com.kwai.opensdk.allin.internal.config;

import org.xmlpull.v1.XmlPullParser;

/**
 * the handler of one custom tag in the config XML file.
 * 配置xml文件中某个标签的解析器
 */

public interface XmlTagHandler {
    String handlerTag();

    void handler(XmlPullParser parser);
}
