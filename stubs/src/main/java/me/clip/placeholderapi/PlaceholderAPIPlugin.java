// Stand-in for PlaceholderAPI (not the real plug-in): the plug-in that owns /papi parse.
package me.clip.placeholderapi;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {

    @Override
    public void onDisable() {
        PlaceholderAPI.unregisterAll();
    }

    /**
     * {@code /papi parse PLAYER TEXT}: sends the text with its placeholders filled for the player.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            sender.sendMessage(Component.text("Usage: /papi parse <player> <text>"));
            return true;
        }
        String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        // Unlike /papi parse in PlaceholderAPI, "me" is not treated specially.
        sender.sendMessage(Component.text(PlaceholderAPI.setPlaceholders(getServer().getOfflinePlayer(args[1]), text)));
        return true;
    }
}
