// Stand-in for the Paper API (not the real server): only the members this project calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * A section of a YAML document; paths are keys joined with dots.
 */
public interface ConfigurationSection {

    /** The keys of this section in document order; only the top level is supported. */
    Set<String> getKeys(boolean deep);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    /** The list at the path with each item as text; empty when there is none. */
    List<String> getStringList(String path);
}
