// Stand-in for PlaceholderAPI (not the real plug-in): only the members this project calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/**
 * Answers the placeholders %IDENTIFIER_PARAMS%.
 */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** The text for the params, or null when this expansion does not know them. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /**
     * Unlike PlaceholderAPI, canRegister is never checked before registering.
     */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
