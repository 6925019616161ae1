/*
 * Reads INI settings from the app's assets through a lazily created singleton: config.ini is
 * loaded first and config_custom.ini second into one IniParser, and getString and getSection look
 * values up by section name.
 */
package com.galnovio.wonderfie.image;

import com.galnovio.wonderfie.WFApp;

import java.io.IOException;
import java.util.Properties;

/**
 * 配置文件的读取工具类.
 */
public class ConfigManager {
    /**
     * INSTANCE.
     */
    private static ConfigManager instance;
    private IniParser config = null;

    /**
     * 构造函数.
     */
    private ConfigManager() {
        config = new IniParser();
        // Each file is loaded in its own try, so a missing or unreadable file is only printed and
        // the other one still loads.
        try {
            config.load(WFApp.getInstance().getAssets().open("config.ini"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            config.load(WFApp.getInstance().getAssets().open("config_custom.ini"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取INSTANCE静态实例.
     *
     * @return ConfigManager 单例
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public String getString(String section, String key) {
        if (config == null) {
            return "";
        }
        Properties properties = config.sections.get(section);
        String ret = (properties == null) ? null : properties.getProperty(key);
        // Never returns null: a missing section and a missing key both yield the empty string.
        return ret != null ? ret : "";
    }

    public Properties getSection(String section) {
        if (config == null) {
            return null;
        }
        return config.sections.get(section);
    }
}
