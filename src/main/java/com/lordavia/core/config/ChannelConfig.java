/*
 * Resolves the channel named at startup into its id and ad switches, and passes the permission
 * switch on to CoreConfig. init parses assets/config.json with fastjson, picks the channel's entry
 * under "channels" and stores one shared instance. init must run after AdBaseApplication.onCreate,
 * because the asset is opened through its instance, and before getInstance is used, which returns
 * null until then.
 */
package com.lordavia.core.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lordavia.core.AdBaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The channel this build ships for: its entry under "channels" in assets/config.json. A channel
 * missing from the file has ads off and no id.
 */
public class ChannelConfig {
    private static final String CONFIG_FILE = "config.json";
    private static ChannelConfig instance;

    private final String channelName;
    private final String channelId;
    private final boolean adEnabled;
    private final boolean adTestEnabled;

    /**
     * fastjson's getters give a missing key a null id and false flags, which is how an empty entry
     * turns ads off.
     */
    private ChannelConfig(String channelName, JSONObject entry) {
        this.channelName = channelName;
        this.channelId = entry.getString("channelId");
        this.adEnabled = entry.getBooleanValue("adEnabled");
        this.adTestEnabled = entry.getBooleanValue("adTestEnabled");
    }

    /**
     * Reads the channel's entry; CoreConfig takes its values from the same entry.
     */
    public static void init(String name) {
        JSONObject entry = null;
        // getJSONObject returns null for a missing key, so both a missing "channels" and a missing
        // channel name fall through to the empty entry.
        JSONObject channels = readConfig().getJSONObject("channels");
        if (channels != null) {
            entry = channels.getJSONObject(name);
        }
        if (entry == null) {
            entry = new JSONObject();
        }
        instance = new ChannelConfig(name, entry);
        // permissionExempt is package-private in CoreConfig, so it is set here from the same
        // entry, false when absent.
        CoreConfig.getInstance().permissionExempt = entry.getBooleanValue("permissionExempt");
    }

    private static JSONObject readConfig() {
        // try-with-resources closes the asset stream on every path, including a failed read.
        try (InputStream in = AdBaseApplication.getInstance().getAssets().open(CONFIG_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // A parse that yields null is replaced by an empty object, so init still finds no
            // channels instead of failing.
            JSONObject config = JSON.parseObject(out.toString("UTF-8"));
            return config != null ? config : new JSONObject();
        } catch (IOException e) {
            // Unlike the ad config, a missing or unreadable file stops startup with an unchecked
            // exception.
            throw new IllegalStateException("cannot read assets/" + CONFIG_FILE, e);
        }
    }

    public static ChannelConfig getInstance() {
        return instance;
    }

    public boolean isAdEnabled() {
        return adEnabled;
    }

    public boolean isAdTestEnabled() {
        return adTestEnabled;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelId() {
        return channelId;
    }
}
