// Stand-in for the Paper API (not the real server): only the members this project calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {

    String getName();

    boolean hasPermission(String permission);

    @Override
    void sendMessage(Component message);
}
