package com.lanbebex.invitesrewards;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.User;

import org.bukkit.Bukkit;

/**
 * The Discord bot logged in with bot-token, used to turn Discord IDs into names. Without a token
 * it stays not ready and names fall back to the raw ID.
 */
public class DiscordBot {

    private final InvitesRewards plugin;
    private volatile JDA jda;

    public DiscordBot(InvitesRewards plugin) {
        this.plugin = plugin;
    }

    /**
     * Logs out, then logs in with the token. Blocks until the bot is ready, so it is called off the
     * main thread.
     */
    public synchronized void restart(String token) {
        // The old session always ends first, so a reload with a blank token leaves the bot stopped
        // instead of still logged in with the previous one.
        shutdown();
        if (token == null || token.isBlank()) {
            plugin.getLogger().info("bot-token is empty; the Discord bot is not started.");
            return;
        }
        try {
            jda = JDABuilder.createLight(token).build();
            jda.awaitReady();
            plugin.getLogger().info("Discord bot logged in as " + jda.getSelfUser().getName() + ".");
        } catch (Exception e) {
            plugin.getLogger().warning("Discord bot could not log in: " + e.getMessage());
            // Drops a session that was built but never became ready, so isReady stays false after
            // a failed login.
            shutdown();
        }
    }

    public synchronized void shutdown() {
        if (jda != null) {
            jda.shutdownNow();
            jda = null;
        }
    }

    public boolean isReady() {
        // Read once into a local so a shutdown on another thread cannot null the field between the
        // check and the status call.
        JDA current = jda;
        return current != null && current.getStatus() == JDA.Status.CONNECTED;
    }

    /**
     * True while the DiscordSRV hook is on and DiscordSRV is enabled; it supplies the links then.
     */
    public boolean isUsingDiscordSRV() {
        // A missing discordsrv-hook key counts as on.
        return plugin.getConfigManager().getConfig().getBoolean("discordsrv-hook", true)
                && Bukkit.getPluginManager().isPluginEnabled("DiscordSRV");
    }

    /**
     * The Discord user name for the ID, or the ID itself when the bot is not ready or the user is
     * unknown.
     */
    public String resolveDiscordName(String discordId) {
        JDA current = jda;
        if (discordId == null || current == null || !isReady()) return discordId;
        try {
            User user = current.getUserById(discordId);
            // A cache miss falls back to asking Discord, and complete() blocks the calling thread
            // until the answer or an error arrives.
            if (user == null) user = current.retrieveUserById(discordId).complete();
            return user != null ? user.getName() : discordId;
        } catch (Exception e) {
            return discordId;
        }
    }
}
