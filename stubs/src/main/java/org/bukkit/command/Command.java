// Stand-in for the Paper API (not the real server): only the members this project calls.
package org.bukkit.command;

/**
 * A command as declared in a plugin.yml.
 */
public class Command {
    private final String name;

    /**
     * Concrete here; Bukkit's Command is abstract.
     */
    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
