package com.lanbebex.invitesrewards;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Holds config.yml and rewards.yml, writing the defaults to the data folder on first start.
 */
public class ConfigManager {

    private final InvitesRewards plugin;
    // Replaced on reload from the main thread and read from database and placeholder threads.
    private volatile YamlConfiguration config;
    private volatile YamlConfiguration rewards;

    public ConfigManager(InvitesRewards plugin) {
        this.plugin = plugin;
        // Loading here means getConfig and getRewards never return null once the manager exists.
        reloadConfigs();
    }

    public void reloadConfigs() {
        config = load("config.yml");
        rewards = load("rewards.yml");
    }

    private YamlConfiguration load(String fileName) {
        File file = new File(plugin.getDataFolder(), fileName);
        if (!file.exists()) {
            // Only written when missing, and saveResource with false never overwrites, so a server
            // owner's edits survive restarts and reloads.
            plugin.saveResource(fileName, false);
        }
        return YamlConfiguration.loadConfiguration(file);
    }

    public YamlConfiguration getConfig() {
        return config;
    }

    public YamlConfiguration getRewards() {
        return rewards;
    }

    /**
     * The MiniMessage template at messages.KEY of config.yml; empty when the key is missing.
     */
    public String getMessage(String key) {
        return config.getString("messages." + key, "");
    }
}
