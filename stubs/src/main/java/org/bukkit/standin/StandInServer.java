// Stand-in for a Paper server (not the real one): the host's part that this project needs, to
// load, enable and drive plug-ins from typed lines. It is no Minecraft server.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Loads the plug-ins named by every plugin.yml on the class path (and the PlaceholderAPI and,
 * when asked, DiscordSRV stand-ins), enables them in softdepend order, then reads lines such as
 * {@code console: /ir generate} or {@code Steve: /ir claim AB12CD34} on its main thread. Every
 * message a sender gets is printed as {@code [name] text}. Run with {@code --discordsrv} to load
 * the DiscordSRV stand-in.
 */
public class StandInServer implements Server, BukkitScheduler, PluginManager {
    private static final Pattern LINE = Pattern.compile("^\\s*([^:\\s]+):\\s*/?(\\S.*)$");
    private static final long QUIET_NANOS = TimeUnit.MILLISECONDS.toNanos(300);
    private static final String PLACEHOLDER_API = "name: PlaceholderAPI\nversion: stand-in\n"
            + "main: me.clip.placeholderapi.PlaceholderAPIPlugin\ncommands:\n  papi: {}\n";
    private static final String DISCORD_SRV = "name: DiscordSRV\nversion: stand-in\n"
            + "main: github.scarsz.discordsrv.DiscordSRV\n";

    private final File root;
    private final Consumer<String> out;
    private final boolean withDiscordSRV;
    private final BlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final CommandSender console = new Console();
    private volatile boolean running = true;
    private volatile long lastActivity = System.nanoTime();

    /**
     * @param root           the server folder; plug-in data goes to plugins/NAME below it
     * @param out            receives every printed line
     * @param withDiscordSRV whether the DiscordSRV stand-in is loaded
     */
    public StandInServer(File root, Consumer<String> out, boolean withDiscordSRV) {
        this.root = root;
        this.out = out;
        this.withDiscordSRV = withDiscordSRV;
    }

    public static void main(String[] args) {
        StandInServer server = new StandInServer(new File("."), System.out::println,
                Arrays.asList(args).contains("--discordsrv"));
        Thread input = new Thread(() -> server.readInput(
                new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))), "input");
        input.setDaemon(true);
        input.start();
        server.run();
        System.exit(0);
    }

    /**
     * Enables the plug-ins, runs the main thread until {@link #stop()}, then disables them.
     */
    public void run() {
        Bukkit.setServer(this);
        enablePlugins();
        while (running) {
            try {
                Runnable task = mainQueue.take();
                lastActivity = System.nanoTime();
                task.run();
            } catch (InterruptedException e) {
                break;
            } catch (Throwable t) {
                print("[SEVERE] Error on the main thread: " + t);
            }
            lastActivity = System.nanoTime();
        }
        for (int i = plugins.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = plugins.remove(i);
            plugin.getLogger().info("Disabling " + plugin.getName());
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Error disabling " + plugin.getName(), t);
            }
        }
        workers.shutdown();
        print("Server stopped.");
    }

    /** Queues a typed line, such as "Steve: /ir claim AB12CD34", for the main thread. */
    public void type(String line) {
        mainQueue.add(() -> handleLine(line));
    }

    /** Stops the main thread once the work queued before has run. */
    public void stop() {
        mainQueue.add(() -> running = false);
    }

    /**
     * Feeds each line once the server has gone quiet, as a person would type it, and stops at the
     * end of input.
     */
    void readInput(BufferedReader reader) {
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                awaitQuiet();
                type(line);
            }
        } catch (IOException e) {
            print("[SEVERE] Cannot read input: " + e.getMessage());
        }
        awaitQuiet();
        stop();
    }

    private void awaitQuiet() {
        while (!mainQueue.isEmpty() || System.nanoTime() - lastActivity < QUIET_NANOS) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void print(String line) {
        lastActivity = System.nanoTime();
        out.accept(line);
    }

    private void handleLine(String line) {
        Matcher matcher = LINE.matcher(line);
        if (!matcher.matches()) {
            if (!line.isBlank()) print("Type lines as 'console: /command' or 'NAME: /command'.");
            return;
        }
        String who = matcher.group(1);
        dispatchCommand(who.equalsIgnoreCase("console") ? console : join(who), matcher.group(2));
    }

    private StandInPlayer join(String name) {
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(), key -> new StandInPlayer(name));
        if (!player.online) {
            player.online = true;
            player.playedBefore = true;
            print(player.name + " joined the game");
        }
        return player;
    }

    // ------------------------------------------------------------------------
    // Plug-ins
    // ------------------------------------------------------------------------

    private void enablePlugins() {
        List<PluginDescriptionFile> pending = new ArrayList<>();
        pending.add(new PluginDescriptionFile(PLACEHOLDER_API));
        if (withDiscordSRV) pending.add(new PluginDescriptionFile(DISCORD_SRV));
        try {
            for (URL url : Collections.list(getClass().getClassLoader().getResources("plugin.yml"))) {
                try (InputStream in = url.openStream()) {
                    pending.add(new PluginDescriptionFile(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
        } catch (IOException e) {
            print("[SEVERE] Cannot read plugin.yml: " + e.getMessage());
        }
        // A plug-in is enabled once none of the plug-ins it softdepends on is still pending.
        while (!pending.isEmpty()) {
            PluginDescriptionFile next = pending.stream()
                    .filter(d -> d.getSoftDepend().stream().noneMatch(dep -> pending.stream()
                            .anyMatch(other -> other.getName().equals(dep))))
                    .findFirst().orElse(pending.get(0));
            pending.remove(next);
            enable(next);
        }
    }

    private void enable(PluginDescriptionFile description) {
        permissionDefaults.putAll(description.getPermissionDefaults());
        Logger logger = pluginLogger(description.getName());
        logger.info("Enabling " + description.getName() + " v" + description.getVersion());
        JavaPlugin plugin = null;
        try {
            plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
            File dataFolder = new File(root, "plugins/" + description.getName());
            dataFolder.mkdirs();
            plugin.init(this, description, dataFolder, logger);
            plugin.onEnable();
            plugins.add(plugin);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error enabling " + description.getName() + ", disabling it", t);
            if (plugin != null) {
                try {
                    plugin.onDisable();
                } catch (Throwable ignored) {
                    // Already reported as failing to enable.
                }
            }
        }
    }

    private Logger pluginLogger(String name) {
        Logger logger = new Logger(name, null) { };
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (record.getThrown() != null ? " (" + record.getThrown() + ")" : ""));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return plugins.stream().anyMatch(plugin -> plugin.getName().equals(name));
    }

    // ------------------------------------------------------------------------
    // Server
    // ------------------------------------------------------------------------

    /**
     * Runs the command as the sender: /op and /kick are the server's own, a plug-in's command
     * goes to that plug-in, and any other command is only printed as run.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if ((label.equals("op") || label.equals("kick")) && args.length == 1) {
            if (!sender.hasPermission("minecraft.command." + label)) {
                sender.sendMessage(Component.text("You do not have permission to use this command."));
            } else if (label.equals("op")) {
                players.computeIfAbsent(args[0].toLowerCase(), key -> new StandInPlayer(args[0])).op = true;
                sender.sendMessage(Component.text("Made " + args[0] + " a server operator"));
            } else {
                StandInPlayer player = (StandInPlayer) getPlayer(args[0]);
                if (player != null) {
                    player.online = false;
                    print(player.name + " left the game");
                }
            }
            return true;
        }
        for (JavaPlugin plugin : plugins) {
            for (Map.Entry<String, List<String>> command : plugin.getDescription().getCommands().entrySet()) {
                if (command.getValue().contains(label)) {
                    // The result of onCommand is returned as it is; when it is false, Bukkit sends
                    // the sender the command's usage message, which this stub never does.
                    return plugin.onCommand(sender, new Command(command.getKey()), label, args);
                }
            }
        }
        // A command no plug-in declares is only printed as run here; a real server instead tells
        // the sender that the command is unknown.
        print("Ran command as " + sender.getName() + ": " + commandLine);
        return true;
    }

    @Override
    public Player getPlayer(String name) {
        // Only an exact name, ignoring case, is found here; Bukkit's getPlayer(String) also falls
        // back to an online player whose name starts with the given text.
        StandInPlayer player = players.get(name.toLowerCase());
        return player != null && player.online ? player : null;
    }

    @Override
    public Player getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.online && p.uuid.equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer known = getOfflinePlayerIfCached(name);
        return known != null ? known : new StandInPlayer(name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.uuid.equals(uuid)).findFirst()
                .orElseGet(() -> new StandInPlayer(null, uuid));
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void runTask(JavaPlugin plugin, Runnable task) {
        // The plug-in argument is ignored, so a task is queued even for a plug-in that is not
        // enabled, whereas Bukkit refuses to schedule tasks for a disabled plug-in.
        mainQueue.add(task);
    }

    @Override
    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        // As in runTask, the plug-in is not checked for being enabled before its task runs, unlike
        // Bukkit.
        workers.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                print("[SEVERE] Error in an async task of " + plugin.getName() + ": " + t);
            }
            lastActivity = System.nanoTime();
        });
    }

    private void send(String receiver, Component message) {
        print("[" + receiver + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    private final class Console implements CommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every node is granted here, even one whose plugin.yml default is false; on Bukkit
            // the console counts as an operator, so such a node would be denied to it.
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            send("console", message);
        }
    }

    /**
     * A player in offline mode: the UUID comes from the name. Permissions follow the plugin.yml
     * defaults; an undeclared node is held by operators only.
     */
    private final class StandInPlayer implements Player {
        private final String name;
        private final UUID uuid;
        private volatile boolean online;
        private volatile boolean playedBefore;
        private volatile boolean op;

        StandInPlayer(String name) {
            this(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        }

        StandInPlayer(String name, UUID uuid) {
            this.name = name;
            this.uuid = uuid;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public boolean hasPlayedBefore() {
            return playedBefore;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public boolean hasPermission(String permission) {
            return switch (permissionDefaults.getOrDefault(permission, "op")) {
                case "true" -> true;
                case "false" -> false;
                // Any other value, including the not-op defaults Bukkit accepts, falls back to the
                // operator flag here, whereas Bukkit grants a not-op node only to players who are
                // not operators.
                default -> op;
            };
        }

        @Override
        public void sendMessage(Component message) {
            send(name, message);
        }
    }
}
