/*
 * Builds a registry of plugin objects from plugin XML tags and answers lookups from it. For each
 * tag, handler loads the class named by the name attribute and creates it with its no-argument
 * constructor. It stores the object in a ResultHolder together with its numeric type and optional
 * description; addPlugin stores an already-built object with type 0. Lookups scan the list in
 * insertion order, by type or by class.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.config.XmlTagHandler;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPlugin;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class PluginsManager implements XmlTagHandler {

    private static final String TAG = "PluginsManager";

    private PluginsManager() {
    }

    private static PluginsManager sInstance = new PluginsManager();

    public static PluginsManager getInstance() {
        return sInstance;
    }

    //存放所有配置好的信息
    private List<ResultHolder> pluginImpls = new ArrayList<>(15);

    /**
     * Returns the first registered object that is an instance of t, or null when none matches.
     */
    public <T> T getPluginInstance(Class<T> t) {
        return findInstanceFromList(t);
    }

    public IPlugin getPlugin(int id) {
        if (pluginImpls != null && pluginImpls.size() > 0) {
            for (ResultHolder holder : pluginImpls) {
                // id is the plugin's configured type, kept in the holder's code field.
                if (holder.code == id && holder.data instanceof IPlugin) {
                    return (IPlugin) holder.data;
                }
            }
        }
        return null;
    }

    /**
     * Never returns null: an empty list comes back when nothing matches.
     */
    public <T> List<T> getPluginList(Class<T> t) {
        List<T> plugins = new ArrayList<>();
        if (pluginImpls != null && pluginImpls.size() > 0) {
            for (ResultHolder holder : pluginImpls) {
                if (t.isInstance(holder.data)) {
                    plugins.add((T) holder.data);
                }
            }
        }
        return plugins;
    }

    private <T> T findInstanceFromList(Class<T> t) {
        if (pluginImpls != null && pluginImpls.size() > 0) {
            for (ResultHolder holder : pluginImpls) {
                if (t.isInstance(holder.data)) {
                    return (T) holder.data;
                }
            }
        }
        return null;
    }

    @Override
    public String handlerTag() {
        return "plugin";
    }

    @Override
    public void handler(XmlPullParser parser) {
        // Expected attributes are name (a fully qualified class), type (an integer) and desc,
        // which is read only when the tag has more than two attributes.
        String className = parser.getAttributeValue("", "name");
        if (!TextUtils.isEmpty(className)) {
            try {
                Object instance;
                // A class that fails to load or instantiate with an Exception is only printed and
                // skipped, so the debug line at the end is not logged for it.
                try {
                    Class<?> pluginClass = Class.forName(className);
                    instance = pluginClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // A missing or non-numeric type makes Integer.valueOf throw NumberFormatException,
                // which is caught below, so the instance already created is discarded.
                int pluginType = Integer.valueOf(parser.getAttributeValue("", "type"));

                ResultHolder holder = new ResultHolder();
                holder.value = className;
                if (parser.getAttributeCount() > 2) {
                    holder.name = parser.getAttributeValue("", "desc");
                }
                holder.code = pluginType;
                holder.data = instance;
                pluginImpls.add(holder);
            } catch (Exception e) {
                Flog.e(TAG, " instance plugins error,className: " + className + " " + e.getMessage());
                return;
            } catch (Error error) {
                Flog.e(TAG, " instance plugins error,className: " + className + " " + error.getMessage());
                //有些时候，类没有找到直接抛出Error。加载插件不影响其他
            }
        }
        Flog.d(TAG, "Curr Supported Plugin + name:" + className);
    }

    public void addPlugin(String name, Object obj) {
        ResultHolder holder = new ResultHolder();
        holder.value = name;
        holder.code = 0;
        holder.data = obj;
        pluginImpls.add(holder);
    }

}
