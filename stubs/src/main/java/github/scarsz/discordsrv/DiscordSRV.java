// Stand-in for DiscordSRV (not the real plug-in): only the members this project calls.
package github.scarsz.discordsrv;

import github.scarsz.discordsrv.objects.managers.AccountLinkManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * At enable, reads its account links from links.txt in its data folder: a Discord ID and a
 * player name a line.
 */
public class DiscordSRV extends JavaPlugin {
    private static volatile DiscordSRV plugin;
    private final AccountLinkManager accountLinkManager = new AccountLinkManager();

    public static DiscordSRV getPlugin() {
        return plugin;
    }

    public AccountLinkManager getAccountLinkManager() {
        return accountLinkManager;
    }

    @Override
    public void onEnable() {
        // links.txt is this stub's own format; DiscordSRV itself does not read it.
        File links = new File(getDataFolder(), "links.txt");
        if (links.exists()) {
            try {
                for (String line : Files.readAllLines(links.toPath())) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length == 2) {
                        accountLinkManager.link(parts[0], getServer().getOfflinePlayer(parts[1]).getUniqueId());
                    }
                }
            } catch (IOException e) {
                getLogger().warning("Cannot read " + links + ": " + e.getMessage());
            }
        }
        getLogger().info("Loaded " + accountLinkManager.getLinkedAccounts().size() + " account links.");
        plugin = this;
    }

    @Override
    public void onDisable() {
        plugin = null;
    }
}
