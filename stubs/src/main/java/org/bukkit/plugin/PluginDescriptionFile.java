// Stand-in for the Paper API (not the real server): only the members this project calls, and
// what the stand-in server reads from a plugin.yml.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * The contents of a plugin.yml.
 */
public class PluginDescriptionFile {
    private final Map<?, ?> values;

    public PluginDescriptionFile(String yaml) {
        Object root = new Yaml().load(yaml);
        // Empty or non-map YAML gives an empty description here, and a missing name reads as
        // "null"; Bukkit throws InvalidDescriptionException.
        this.values = root instanceof Map<?, ?> map ? map : Map.of();
    }

    public String getName() {
        return String.valueOf(values.get("name"));
    }

    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    public String getMain() {
        return String.valueOf(values.get("main"));
    }

    /** Entries of "authors", after the single "author" when given. */
    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (values.get("author") != null) authors.add(String.valueOf(values.get("author")));
        authors.addAll(strings(values.get("authors")));
        return authors;
    }

    public List<String> getSoftDepend() {
        return strings(values.get("softdepend"));
    }

    /** Command name to its lower-case aliases, the name included. */
    public Map<String, List<String>> getCommands() {
        Map<String, List<String>> commands = new LinkedHashMap<>();
        if (values.get("commands") instanceof Map<?, ?> map) {
            map.forEach((name, body) -> {
                List<String> labels = new ArrayList<>(List.of(String.valueOf(name).toLowerCase()));
                if (body instanceof Map<?, ?> command) {
                    strings(command.get("aliases")).forEach(alias -> labels.add(alias.toLowerCase()));
                }
                commands.put(String.valueOf(name), labels);
            });
        }
        return commands;
    }

    /** Permission node to its default: "true", "false" or "op". */
    public Map<String, String> getPermissionDefaults() {
        Map<String, String> defaults = new LinkedHashMap<>();
        if (values.get("permissions") instanceof Map<?, ?> map) {
            map.forEach((node, body) -> defaults.put(String.valueOf(node),
                    body instanceof Map<?, ?> permission && permission.get("default") != null
                            ? String.valueOf(permission.get("default")).toLowerCase() : "op"));
        }
        return defaults;
    }

    private static List<String> strings(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof List<?> items) {
            items.forEach(item -> list.add(String.valueOf(item)));
        } else if (value != null) {
            list.add(String.valueOf(value));
        }
        return list;
    }
}
