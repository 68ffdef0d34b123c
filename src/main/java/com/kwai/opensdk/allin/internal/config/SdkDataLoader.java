/*
 * Builds the SDK's startup state from three sources. Start tags in the asset
 * allin_plugin_config.xml go to registered XmlTagHandler objects. A fixed list of built-in plugin
 * classes is instantiated by reflection and added to PluginsManager when absent. Application
 * listener classes named in manifest meta-data are instantiated and passed to
 * GlobalData.addApplication. init runs these steps once, in an order that keeps plugins created
 * from the config ahead of the built-in defaults, and all state is static.
 */
package com.kwai.opensdk.allin.internal.config;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.IApplicationListener;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SdkDataLoader {

    /**
     * Maps a tag name to its handlers in registration order; registering the same handler twice
     * makes it run twice per matching tag.
     */
    public static Map<String, ArrayList<XmlTagHandler>> handlers = new HashMap<String, ArrayList<XmlTagHandler>>(2);
    private static boolean initialized = false;

    public static void init() {
        // initialized is set only after the first pass, so later calls skip all loading.
        if (!initialized) {
            // PluginsManager must be registered before parsing so that its tag receives the config
            // entries.
            registerHandler(PluginsManager.getInstance());
            loadPluginInfo();
            // Runs after the config is parsed, so a plugin already created from the config is not
            // replaced by a default instance.
            loadDefaultPlugins();
            loadApplications(GlobalData.getContext());
        }
        initialized = true;
    }

    /**
     * 把尚未注册的内置插件添加到PluginsManager中
     */
    private static void loadDefaultPlugins() {
        // A class absent from the build throws ClassNotFoundException and is skipped silently;
        // each class found needs an accessible no-argument constructor for newInstance.
        String[] DEFAULT_PLUGINS = {
                "com.kwai.sdk.KwaiSDK",
                "com.kwai.sdk.KwaiUser",
                "com.kwai.opensdk.live.GameLiveApi",
                "com.kwai.sdk.liveroom.LiveRoomImpl"
        };

        for (String defaultPlugin : DEFAULT_PLUGINS) {
            try {

                Class<?> clazz = Class.forName(defaultPlugin);

                // plugin不存在
                if (PluginsManager.getInstance().getPluginInstance(clazz) == null) {
                    Flog.d("plugin", "default plugin is null");
                    try {
                        // Registered under its class name string; instantiation failures are only
                        // logged and the loop moves on.
                        PluginsManager.getInstance().addPlugin(defaultPlugin, clazz.newInstance());
                    } catch (InstantiationException e) {
                        Flog.d("plugin", "default plugin add error");
                    } catch (IllegalAccessException e) {
                        Flog.d("plugin", "default plugin add error");
                    }
                }
            } catch (ClassNotFoundException cnfe) {

            }
        }
    }

    /**
     * add a custom tag handler
     */
    public static void registerHandler(XmlTagHandler handler) {
        if (handler != null) {
            // Handlers are keyed by handlerTag(); the first handler for a tag creates its list.
            ArrayList<XmlTagHandler> list = handlers.get(handler.handlerTag());

            if (list == null) {
                list = new ArrayList<XmlTagHandler>();
                handlers.put(handler.handlerTag(), list);
            }

            list.add(handler);
        }
    }


    /**
     * parse the config file and pass each start tag to its registered handlers
     */
    private static void loadPluginInfo() {
        Flog.d("SdkDataLoader", "loadPluginInfo");
        String config = AllInSdkUtil.getAssetConfigs(GlobalData.getContext(), "allin_plugin_config.xml");
        // A missing or empty asset skips parsing entirely; handlers get no calls, but init still
        // goes on to defaults and listeners.
        if (TextUtils.isEmpty(config)) {
            Flog.e("SdkDataLoader", "fail to load config.xml");
            return;
        }

        // new the pull parser
        XmlPullParser parser = Xml.newPullParser();

        //try to parse
        try {
            parser.setInput(new StringReader(config));
            //get the event type
            int eventType = parser.getEventType();
            //get the tag
            String tag;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Only start tags are dispatched, and a tag with no registered handler is
                        // ignored; each handler gets the parser positioned at that tag.
                        tag = parser.getName();
                        List<XmlTagHandler> list = handlers.get(tag);
                        if (list != null) {
                            for (XmlTagHandler handler : list) {
                                handler.handler(parser);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                // Advances from the parser's current position, so a handler that reads ahead moves
                // the loop along with it.
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            // A malformed document stops parsing at the error; handler calls already made keep
            // their effect.
            Flog.e("SdkDataLoader", "" + e.getMessage());
        } catch (IOException e) {
            Flog.e("SdkDataLoader", "" + e.getMessage());
        }

    }

    private static void loadApplications(Application application) {
        Bundle bundle = getMetaData(application);
        Flog.d("SdkDataLoader", "loadApplication");
        // comma-separated listener class names
        if (bundle.containsKey("Application_SDK")) {
            // Example: "com.a.Foo,,.Bar" splits into "com.a.Foo", "" and ".Bar"; the empty entry
            // is skipped and ".Bar" gets the package name prefixed. Entries are not trimmed.
            String values = bundle.getString("Application_SDK");
            for (String value : values.split(",")) {
                if (!TextUtils.isEmpty(value)) {
                    Flog.d("loadApp", "Application:" + value);
                    IApplicationListener listener = createApplicationListener(application, value);
                    if (listener != null) {
                        GlobalData.addApplication(listener);
                    }

                }
            }
        }

        // single listener class name
        if (bundle.containsKey("Application_GAME")) {
            // Read after the SDK list, so the game's listener is always added after all SDK
            // listeners.
            String value = bundle.getString("Application_GAME");
            IApplicationListener listener = createApplicationListener(application, value);
            if (listener != null) {
                GlobalData.addApplication(listener);
            }

        }
    }


    /**
     * Never returns null: an unknown package or absent meta-data yields an empty Bundle, so
     * callers can call containsKey directly.
     */
    public static Bundle getMetaData(Context context) {
        Flog.d("SdkDataLoader", "loadMetaData");
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                return appInfo.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Flog.e("SdkDataLoader", "" + e.getMessage());
        }
        return new Bundle();
    }


    private static IApplicationListener createApplicationListener(Application application, String value) {
        if ((value == null) || TextUtils.isEmpty(value)) {
            return null;
        }
        // A leading dot marks a name relative to the app package; in package com.x, ".MyApp"
        // becomes "com.x.MyApp".
        if (value.startsWith(".")) {
            value = application.getPackageName() + value;
        }

        IApplicationListener listener = null;
        Class<?> clazz = null;
        // Any caught reflection failure is logged and null is returned, which loadApplications
        // skips.
        try {
            clazz = Class.forName(value);
            listener = (IApplicationListener) clazz.newInstance();
        } catch (ClassNotFoundException cnfe) {
            Flog.e("SdkDataLoader", "" + cnfe.getMessage());
        } catch (InstantiationException e) {
            Flog.e("SdkDataLoader", "" + e.getMessage());
        } catch (IllegalAccessException e) {
            Flog.e("SdkDataLoader", "" + e.getMessage());
        }
        return listener;
    }
}
