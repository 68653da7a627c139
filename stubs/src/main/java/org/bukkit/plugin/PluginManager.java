// Stand-in for the Paper API (not the real server): only the members this project calls.
package org.bukkit.plugin;

public interface PluginManager {

    boolean isPluginEnabled(String name);
}
