package com.lordavia.core.config;

/**
 * Core switches of the channel, filled by ChannelConfig.init from the channel's entry in
 * assets/config.json.
 */
public class CoreConfig {
    private static final CoreConfig instance = new CoreConfig();

    boolean permissionExempt;

    public static CoreConfig getInstance() {
        return instance;
    }

    /**
     * True when the channel may start without asking for the storage and phone permissions.
     */
    public boolean isPermissionExempt() {
        return permissionExempt;
    }
}
