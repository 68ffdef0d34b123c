/*
 * Mutable push message record. Delivery fields are public, while the title, the body and a nested
 * Content with its own title and body are reached through accessors. Nothing links the two title
 * and body pairs.
 */
package com.kwai.opensdk.allin.internal.push;

/**
 * One push message as PushProcess parses it.
 */
public class PushMessageData {
    public boolean mPayloadToPushChannel;
    public String mId;
    public String mPushId;
    public String mUri;
    public String mSound;
    public String mServerKey;
    public String mPushInfo;
    public int mBadgeCount;
    public String mPayloadJson;
    private String title;
    private String body;
    private Content pushContent;

    /**
     * Static nested, so a Content can be built without a PushMessageData; its fields are set
     * directly.
     */
    public static class Content {
        public String mTitle;
        public String mBody;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Content getPushContent() {
        return pushContent;
    }

    public void setPushContent(Content pushContent) {
        this.pushContent = pushContent;
    }
}
