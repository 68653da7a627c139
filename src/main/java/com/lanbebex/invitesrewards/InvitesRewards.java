/*
 * Builds every manager and command object when the plugin is enabled, then routes each
 * /invitesrewards call by its first argument. onEnable creates them in a fixed order: the config
 * first, the database next (initialized before DatabaseQueries), then the other managers and the
 * commands. After that it registers placeholders if PlaceholderAPI is enabled, syncs DiscordSRV
 * links, starts the Discord bot on another thread and sets fullyInitialized last. onDisable clears
 * that flag before shutting down the bot and the database. Other classes reach the shared managers
 * through the getters at the end.
 */
package com.lanbebex.invitesrewards;

import com.lanbebex.invitesrewards.commands.BanCommand;
import com.lanbebex.invitesrewards.commands.ClaimCommand;
import com.lanbebex.invitesrewards.commands.GenerateCommand;
import com.lanbebex.invitesrewards.commands.HelpCommand;
import com.lanbebex.invitesrewards.commands.LinkCommand;
import com.lanbebex.invitesrewards.commands.ReloadCommand;
import com.lanbebex.invitesrewards.commands.UnbanCommand;
import com.lanbebex.invitesrewards.database.DatabaseManager;
import com.lanbebex.invitesrewards.database.DatabaseQueries;
import com.lanbebex.invitesrewards.papi.InvitesRewardsExpansion;

import java.util.Arrays;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Creates and joins the managers and commands, and hands each /invitesrewards subcommand to its
 * command class.
 */
public class InvitesRewards extends JavaPlugin {

    /**
     * Each field is null until onEnable assigns it, so the getters below return null if called
     * before enabling or after a failed enable.
     */
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private DatabaseQueries databaseQueries;
    private BanManager banManager;
    private AccountLinkManager accountLinkManager;
    private RewardCodeManager rewardCodeManager;
    private LeaderboardManager leaderboardManager;
    private DiscordBot discordBot;

    /**
     * One instance of each is kept for the plugin's lifetime. onCommand calls execute with the
     * arguments after the subcommand.
     */
    private GenerateCommand generateCommand;
    private ClaimCommand claimCommand;
    private LinkCommand linkCommand;
    private BanCommand banCommand;
    private UnbanCommand unbanCommand;
    private ReloadCommand reloadCommand;
    private HelpCommand helpCommand;

    /**
     * Set once every manager exists; read by placeholder requests from other threads.
     */
    private volatile boolean fullyInitialized = false;

    @Override
    public void onEnable() {
        // ConfigManager's constructor loads config.yml and rewards.yml, so every object built
        // after it can read settings.
        configManager = new ConfigManager(this);
        databaseManager = new DatabaseManager(this);
        // initialize is called before DatabaseQueries is constructed.
        databaseManager.initialize();
        databaseQueries = new DatabaseQueries(this);
        banManager = new BanManager(this);
        accountLinkManager = new AccountLinkManager(this);
        rewardCodeManager = new RewardCodeManager(this);
        leaderboardManager = new LeaderboardManager(this);
        discordBot = new DiscordBot(this);

        generateCommand = new GenerateCommand(this);
        claimCommand = new ClaimCommand(this);
        linkCommand = new LinkCommand(this);
        banCommand = new BanCommand(this);
        unbanCommand = new UnbanCommand(this);
        reloadCommand = new ReloadCommand(this);
        helpCommand = new HelpCommand(this);

        // Without PlaceholderAPI no expansion is registered and %invitesrewards_...% text stays
        // unparsed.
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new InvitesRewardsExpansion(this).register();
            getLogger().info("Registered PlaceholderAPI placeholders.");
        }
        // Runs after AccountLinkManager exists and the database is initialized; with the hook on,
        // the log then reports how many links were synced.
        accountLinkManager.syncDiscordSRVLinks();

        // Logging in to Discord blocks, so the bot starts off the main thread.
        String token = configManager.getConfig().getString("bot-token");
        // The token is read on the main thread and captured by the lambda. Until restart finishes,
        // resolveDiscordName returns raw IDs. A blank token only logs that the bot is not started.
        getServer().getScheduler().runTaskAsynchronously(this, () -> discordBot.restart(token));

        // Set after the bot task is only scheduled, so placeholders may be served before the bot
        // is ready.
        fullyInitialized = true;
        getLogger().info("InvitesRewards enabled.");
    }

    @Override
    public void onDisable() {
        // Cleared first so placeholder threads stop seeing the plugin as usable before the bot and
        // database close. The null checks cover an onEnable that threw before assigning those
        // fields.
        fullyInitialized = false;
        if (discordBot != null) discordBot.shutdown();
        if (databaseManager != null) databaseManager.shutdown();
    }

    /**
     * {@code /invitesrewards <sub> <args>}: the rest of the arguments go to the subcommand; no or
     * an unknown subcommand shows the help.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments become "help". Lowercasing lets "/ir CLAIM x" reach claim.
        String sub = args.length > 0 ? args[0].toLowerCase() : "help";
        // For ["claim", "ABC"], sub is "claim" and rest is ["ABC"]. With zero arguments, rest is
        // the same empty array.
        String[] rest = args.length > 0 ? Arrays.copyOfRange(args, 1, args.length) : args;
        // "top" is handled in this class by showTop. Every unmatched word, such as "foo", shows
        // the help.
        switch (sub) {
            case "generate" -> generateCommand.execute(sender, rest);
            case "claim" -> claimCommand.execute(sender, rest);
            case "top" -> showTop(sender, rest);
            case "link" -> linkCommand.execute(sender, rest);
            case "ban" -> banCommand.execute(sender, rest);
            case "unban" -> unbanCommand.execute(sender, rest);
            case "reload" -> reloadCommand.execute(sender, rest);
            default -> helpCommand.execute(sender, rest);
        }
        // Always true, so Bukkit never prints the plugin.yml usage text; each command sends its
        // own replies.
        return true;
    }

    /**
     * {@code top [page] [type]}: page 1 when absent or not a number, valid invites by default.
     */
    private void showTop(CommandSender sender, String[] args) {
        // Numbers are passed on unchecked, including 0 and negatives. A page past the last one,
        // such as 3 of 2, shows "No invites to show."
        int page = 1;
        if (args.length > 0) {
            try {
                page = Integer.parseInt(args[0]);
            } catch (NumberFormatException ignored) {
                // Not a number: the first page.
            }
        }
        // The type is not checked here. For "top notanumber fake", page stays 1 and type is
        // "fake".
        leaderboardManager.displayLeaderboard(sender, args.length > 1 ? args[1] : "valid", page);
    }

    public ConfigManager getConfigManager() { return configManager; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public DatabaseQueries getDatabaseQueries() { return databaseQueries; }
    public BanManager getBanManager() { return banManager; }
    public AccountLinkManager getAccountLinkManager() { return accountLinkManager; }
    public RewardCodeManager getRewardCodeManager() { return rewardCodeManager; }
    public DiscordBot getDiscordBot() { return discordBot; }
    /**
     * Read by the placeholder expansion from other threads. It is false before onEnable ends and
     * after onDisable starts.
     */
    public boolean isFullyInitialized() { return fullyInitialized; }
}
