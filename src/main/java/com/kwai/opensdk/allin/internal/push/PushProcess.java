/*
 * Turns a push payload string into a PushMessageData. The input may be one JSON object or a JSON
 * array of objects, whose entries are merged into a single object. Each field is then read through
 * getValue, which turns absent keys into empty strings, so missing data never throws here.
 */
package com.kwai.opensdk.allin.internal.push;

import android.text.TextUtils;
import android.util.Log;

import com.kwai.opensdk.allin.internal.log.Flog;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PushProcess {

    public static PushMessageData createPushByString(String str) throws JSONException {
        PushMessageData model = new PushMessageData();
        JSONObject json = new JSONObject();
        // Any other top-level value, such as a bare string or number, leaves json empty, so every
        // field reads as "".
        Object obj = new JSONTokener(str).nextValue();
        if (obj instanceof JSONObject) {
            json = (JSONObject) obj;
        } else if (obj instanceof JSONArray) {
            JSONArray arr = (JSONArray) obj;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject js = (JSONObject) arr.get(i);
                Iterator it = js.keys();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    // Values are stored as strings, and a key repeated in a later element replaces
                    // the earlier value.
                    json.putOpt(key, js.getString(key));
                }
            }
        }

        // The payload saved below is the merged object's text, not the raw input.
        str = json.toString();

        // parseBoolean is true only for "true", ignoring case; a missing key gives "" and so
        // false.
        model.mPayloadToPushChannel = Boolean.parseBoolean(getValue(json, "click_payload"));
        model.mId = getValue(json, "id");
        model.mPushId = getValue(json, "push_msg_id");
        model.mUri = getValue(json, "uri");
        model.setTitle(getValue(json, "title"));
        model.setBody(getValue(json, "body"));
        model.mSound = getValue(json, "sound");
        model.mServerKey = getValue(json, "server_key");
        model.mPushInfo = getValue(json, "push_back");

        // The nested notification arrives as JSON text; if it fails to parse, the error is logged
        // and no content is set.
        String pushNotification = getValue(json, "push_notification");
        if (!TextUtils.isEmpty(pushNotification)) {
            try {
                PushMessageData.Content content = new PushMessageData.Content();
                JSONObject notification = new JSONObject(pushNotification);
                content.mTitle = getValue(notification, "title");
                content.mBody = getValue(notification, "body");
                model.setPushContent(content);
            } catch (JSONException e) {
                Log.e("push_click", e.getMessage());
            }
        }

        try {
            // A missing key gives "", which throws NumberFormatException and yields -1; "3" gives
            // 3.
            model.mBadgeCount = Integer.valueOf(getValue(json, "push_badge"));
        } catch (NumberFormatException e) {
            model.mBadgeCount = -1;
        }

        model.mPayloadJson = str;

        return model;
    }

    /**
     * Returns the value as text, or "" when the key is absent.
     */
    public static String getValue(JSONObject object, String key) {
        try {
            return String.valueOf(object.get(key));
        } catch (JSONException e) {
            Flog.d("push", "get push info:" + e.getMessage());
            return "";
        }
    }
}
