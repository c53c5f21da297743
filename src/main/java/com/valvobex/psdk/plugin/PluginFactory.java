/*
 * Reads the plugin configuration and builds plugin instances by reflection. loadPluginInfo fills
 * two tables on the lazily created singleton. devInfo holds key-value settings from SDKUtils, plus
 * SDK_ID and SDK_VERSION taken from the plugins XML. supportedPlugins maps an integer plugin type
 * to a class name. initPlugin checks a type through isSupportedPlugin and instantiates its class
 * with the no-argument constructor, so loadPluginInfo must run first or every type reports
 * unsupported.
 */
package com.valvobex.psdk.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.SparseArray;
import android.util.Xml;

import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

@SuppressLint("UseSparseArrays")
public class PluginFactory {
    private static final String TAG = PluginFactory.class.getSimpleName();
    /**
     * 插件包
     */
    public static final String PLUGINS_PATH = "ssp_pack_plugins.xml";
    /**
     * 插件信息
     */
    public static final String DEV_INFO_PATH = "ssp_dev_info.properties";
    /**
     * properties 信息解密密码
     */
    public static final String DES_PASSWORD = "20200202";
    /**
     * Created on the first getInstance call; the method is synchronized so that concurrent first
     * calls share one instance.
     */
    private static PluginFactory instance;
    /**
     * 插件信息键值对  ssp_dev_info
     */
    private ArrayMap<String, String> devInfo;
    /**
     * 支持的插件列表 ssp_pack_plugins
     */
    private SparseArray<String> supportedPlugins;

    private PluginFactory() {
        this.supportedPlugins = new SparseArray<>();
        this.devInfo = new ArrayMap<>();
    }

    public static synchronized PluginFactory getInstance() {
        if (instance == null) {
            instance = new PluginFactory();
        }
        return instance;
    }

    /**
     * Returns the live map, not a copy; SSCUser reads IgnorePrivacy from it. A later
     * loadPluginInfo replaces the reference rather than changing this map's contents.
     */
    public ArrayMap<String, String> getDevInfo() {
        return this.devInfo;
    }

    /**
     * 验证plugin是否支持
     *
     * @param type PLUGIN_TYPE. user
     * @return true 支持 false 不支持
     */
    public boolean isSupportedPlugin(int type) {
        // A missing type makes get return null, which TextUtils.isEmpty treats as empty, so
        // unknown types and blank class names both give false.
        return (0 < this.supportedPlugins.size())
                && !TextUtils.isEmpty(this.supportedPlugins.get(type));
    }

    /**
     * 根据类型配置构建实例
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Object initPlugin(int type) {
        Object plugin = null;
        if (isSupportedPlugin(type)) {
            try {
                // Any failure here is caught, printed and leaves plugin null, so callers must
                // handle null. Failures include a class not found, a missing or inaccessible
                // no-argument constructor, or a constructor that throws.
                Class pluginClass = Class.forName(this.supportedPlugins.get(type));
                SDKLogger.d(TAG,
                        "The package is supported plugin type:" + this.supportedPlugins.get(type));
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            SDKLogger.d(TAG, "The package is not support plugin type:" + type);
        }
        return plugin;
    }

    /**
     * 加载 ssp_pack_plugins 和 ssp_dev_info
     */
    public void loadPluginInfo(Context context) {
        // Replaces devInfo with a fresh map on each call, while supportedPlugins keeps the entries
        // from earlier calls.
        this.devInfo = SDKUtils.getDevInfo(context);
        SDKLogger.d(TAG, "devInfo: " + this.devInfo.toString());
        String xml = SDKUtils.getAssetsFile(context, PLUGINS_PATH, true);
        if (null == xml) {
            SDKLogger.d(TAG, "The package don't have " + PLUGINS_PATH);
        } else {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(xml));
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            // Attributes are read by position, not by name: on the plugins tag the
                            // first goes to SDK_ID and the second to SDK_VERSION. Tags with fewer
                            // than two attributes are ignored.
                            if ("plugins".equals(name) && (parser.getAttributeCount() > 1)) {
                                this.devInfo.put("SDK_ID", parser.getAttributeValue(0));
                                this.devInfo.put("SDK_VERSION", parser.getAttributeValue(1));
                            }
                            if ("plugin".equals(name) && (parser.getAttributeCount() > 1)) {
                                // The second attribute is the type key and the first is the class
                                // name, so a plugin tag with attributes com.x.Foo then 1 maps 1 to
                                // com.x.Foo. A repeated type overwrites the earlier class, and a
                                // non-numeric type throws NumberFormatException, which ends the
                                // parse.
                                this.supportedPlugins.put(
                                        Integer.parseInt(
                                                parser.getAttributeValue(1)),
                                        parser.getAttributeValue(0));
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                        default:
                            // unsupported type
                            break;
                    }
                    event = parser.next();
                }
                SDKLogger.d(TAG, "devInfo: " + this.devInfo.toString());
                SDKLogger.d(TAG, "plugins: " + this.supportedPlugins.toString());
            } catch (Exception e) {
                SDKLogger.e(TAG,
                        PLUGINS_PATH + " parse exception: " + e.getLocalizedMessage());
            }
        }
    }
}
