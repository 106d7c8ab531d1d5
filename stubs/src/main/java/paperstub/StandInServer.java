// Stand-in of the Paper server: loads one plugin and drives it from console lines.
package paperstub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The server, its plugin manager and its scheduler in one. Usage:
 * {@code java -jar paper-stub-1.0-server.jar <plugin jar or classes folder>} in a working folder;
 * console lines come from standard input (see {@link #execute(String)}), output goes to standard
 * output. Tests build it with a PrintStream of their own, call {@link #load(File)} and feed lines
 * to {@link #execute(String)}.
 */
public class StandInServer implements Server, PluginManager, BukkitScheduler {

    private record HandlerMethod(Class<?> type, EventPriority priority, boolean ignoreCancelled,
                                 Method method, Listener listener) {}

    /**
     * Paper hands plugins a BukkitTask they can cancel; here no handle leaves the server, so
     * cancelled is set only by tick after a one-shot task has run.
     */
    private static final class Task {
        final int id;
        final Runnable body;
        final long period;
        long due;
        boolean cancelled;

        Task(int id, Runnable body, long due, long period) {
            this.id = id;
            this.body = body;
            this.due = due;
            this.period = period;
        }
    }

    private final File workDir;
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();       // lower-case name
    private final Map<String, String> known = new LinkedHashMap<>();        // lower-case → name
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>(); // lower-case name
    private final Map<String, Object> permissionDefaults = new LinkedHashMap<>();
    private final List<HandlerMethod> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override public String getName()                 { return "CONSOLE"; }
        @Override public void sendMessage(String message) { print("CONSOLE", message); }
        @Override public boolean hasPermission(String p)  { return true; }
    };
    private URLClassLoader loader;
    private JavaPlugin plugin;
    private String pluginName = "?";
    private long currentTick;
    private int nextTaskId = 1;
    private boolean stopped;

    public StandInServer(File workDir, PrintStream out) {
        this.workDir = workDir;
        this.out = out;
        for (String name : List.of("world", "world_nether", "world_the_end")) worlds.put(name, new World(name));
        try {
            for (String name : Files.readAllLines(playersFile().toPath())) known.put(name.toLowerCase(), name);
        } catch (IOException none) {
            // no player has joined in this folder yet
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar paper-stub-1.0-server.jar <plugin jar or classes folder>");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File("."), out);
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.execute(line)) {
            // each line ran
        }
        server.execute("stop");
        out.flush();
        System.exit(0);
    }

    // ─── Output ──────────────────────────────────────────────────────────────

    /** Prints each line of the text as "[who] line", without § colour codes. */
    public void print(String who, String text) {
        for (String line : String.valueOf(text).split("\n", -1))
            out.println("[" + who + "] " + line.replaceAll("\u00A7.", ""));
    }

    private void report(String what, Throwable t) {
        out.println("[SEVERE] " + what);
        out.println(t);
        if (t.getStackTrace().length > 0) out.println("\tat " + t.getStackTrace()[0]);
    }

    private Logger pluginLogger() {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                print(r.getLevel().getName() + "] [" + pluginName, new SimpleFormatter().formatMessage(r));
                if (r.getThrown() != null) out.println(r.getThrown());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    // ─── Loading ─────────────────────────────────────────────────────────────

    /** Loads the plugin through the main class of its plugin.yml and enables it. */
    public void load(File pluginFile) throws Exception {
        loader = new URLClassLoader(new URL[] { pluginFile.toURI().toURL() }, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("No plugin.yml in " + pluginFile);
        Map<?, ?> spec;
        try (InputStream in = yml.openStream()) {
            spec = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        PluginDescriptionFile description = new PluginDescriptionFile(spec);
        pluginName = description.getName();
        if (spec.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((name, c) -> {
                Object usage = c instanceof Map<?, ?> m ? m.get("usage") : null;
                commands.put(name.toString().toLowerCase(), new PluginCommand(name.toString(), usage == null ? null : usage.toString()));
            });
        }
        if (spec.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((name, p) -> permissionDefaults.put(name.toString().toLowerCase(),
                p instanceof Map<?, ?> m ? m.get("default") : null));
        }
        Class<?> main = Class.forName(description.getMain(), true, loader);
        plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(workDir, "plugins/" + pluginName), loader, pluginLogger());
        plugin.getLogger().info("Enabling " + pluginName + " v" + description.getVersion());
        try {
            // Paper calls onLoad before enabling; here the plugin goes straight to onEnable.
            plugin.setEnabled(true);
        } catch (Throwable t) {
            report("Error occurred while enabling " + pluginName, t);
        }
    }

    private void disable() {
        if (stopped) return;
        stopped = true;
        if (plugin != null) {
            plugin.getLogger().info("Disabling " + pluginName + " v" + plugin.getDescription().getVersion());
            try {
                plugin.setEnabled(false);
            } catch (Throwable t) {
                report("Error occurred while disabling " + pluginName, t);
            }
        }
        tasks.clear();
        handlers.clear();
        try {
            if (loader != null) loader.close();
        } catch (IOException ignored) {
            // nothing left to release
        }
    }

    public boolean isStopped() { return stopped; }

    // ─── Console lines ───────────────────────────────────────────────────────

    /**
     * Runs one console line, then advances the clock one tick ({@code wait} advances its own
     * count instead). Returns false once the server has stopped. A line that cannot run prints
     * "[SERVER] Bad line ...". Lines:
     * <pre>
     * join NAME [op] [perm,-perm,...]   quit NAME   perm NAME +perm|-perm ...
     * NAME: /command args               NAME: chat text          /command args (as CONSOLE)
     * tab NAME /command args            gamemode NAME MODE       fly NAME on|off
     * flyspeed NAME SPEED               sprint NAME on|off       move NAME X Y Z
     * tp NAME WORLD X Y Z [CAUSE]       item NAME MATERIAL AMOUNT [enderchest]
     * drop NAME MATERIAL AMOUNT         open NAME OWNER [enderchest]
     * interact|break|place NAME MATERIAL X Y Z
     * wait TICKS                        stop
     * </pre>
     */
    public boolean execute(String line) {
        if (stopped) return false;
        line = line.replace("\r", "");
        if (line.isBlank()) return true;
        String[] w = line.trim().split("\\s+");
        try {
            if (w[0].equals("stop")) {
                disable();
                return false;
            }
            if (w[0].equals("wait")) {
                for (long i = Long.parseLong(w[1]); i > 0; i--) tick();
                return true;
            }
            runLine(line, w);
        } catch (RuntimeException e) {
            print("SERVER", "Bad line '" + line + "': " + e);
        }
        // Time moves only with console lines here, one tick per line, whereas Paper ticks on its
        // own clock about twenty times a second.
        tick();
        return true;
    }

    private void runLine(String line, String[] w) {
        int colon = line.indexOf(": ");
        if (line.startsWith("/")) {
            ServerCommandEvent event = new ServerCommandEvent(line.substring(1));
            callEvent(event);
            if (!event.isCancelled()) dispatchCommand(console, event.getCommand());
            return;
        }
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            Player p = online(line.substring(0, colon));
            String text = line.substring(colon + 2);
            if (text.startsWith("/")) {
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, text);
                callEvent(event);
                if (!event.isCancelled()) dispatchCommand(p, event.getMessage().substring(1));
            } else {
                // Paper fires this event off the main thread and builds the line from the event's
                // format; here it runs on the console loop and always prints "<name> message".
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(p, text, new LinkedHashSet<>(online.values()));
                callEvent(event);
                if (!event.isCancelled())
                    for (Player r : event.getRecipients()) print(r.getName(), "<" + p.getName() + "> " + event.getMessage());
            }
            return;
        }
        switch (w[0]) {
            case "join" -> join(w);
            case "quit" -> quit(online(w[1]));
            case "perm" -> {
                Player p = online(w[1]);
                for (String perm : Arrays.copyOfRange(w, 2, w.length)) grant(p, perm);
            }
            case "tab" -> {
                Player p = online(w[1]);
                print(p.getName() + " tab", String.join(" ", tabComplete(p, line.substring(line.indexOf(" /") + 2))));
            }
            case "gamemode" -> online(w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase()));
            case "fly" -> {
                Player p = online(w[1]);
                PlayerToggleFlightEvent event = new PlayerToggleFlightEvent(p, onOff(w[2]));
                callEvent(event);
                if (!event.isCancelled()) p.setFlying(event.isFlying());
            }
            case "flyspeed" -> online(w[1]).setFlySpeed(Float.parseFloat(w[2]));
            case "sprint" -> online(w[1]).setSprinting(onOff(w[2]));
            case "move" -> {
                Player p = online(w[1]);
                Location from = p.getLocation();
                PlayerMoveEvent event = new PlayerMoveEvent(p, from, location(from.getWorld(), w, 2));
                callEvent(event);
                if (!event.isCancelled()) p.setLocation(event.getTo());
            }
            case "tp" -> {
                Player p = online(w[1]);
                World world = worlds.computeIfAbsent(w[2], World::new);
                PlayerTeleportEvent.TeleportCause cause = w.length > 6
                    ? PlayerTeleportEvent.TeleportCause.valueOf(w[6].toUpperCase())
                    : PlayerTeleportEvent.TeleportCause.COMMAND;
                PlayerTeleportEvent event = new PlayerTeleportEvent(p, p.getLocation(), location(world, w, 3), cause);
                callEvent(event);
                if (!event.isCancelled()) p.setLocation(event.getTo());
            }
            case "item" -> {
                Player p = online(w[1]);
                Inventory target = w.length > 4 && w[4].equals("enderchest") ? p.getEnderChest() : p.getInventory();
                if (!target.addItem(stack(w)).isEmpty()) throw new IllegalStateException("inventory full");
            }
            // Only the event fires here: no item leaves the inventory, and cancelling gives
            // nothing back, whereas Paper would return the stack.
            case "drop" -> callEvent(new PlayerDropItemEvent(online(w[1]), new Item(stack(w))));
            case "open" -> {
                Player owner = online(w[2]);
                boolean ender = w.length > 3 && w[3].equals("enderchest");
                // Cancelling has no effect here, because nothing is opened either way, whereas
                // Paper would keep the inventory closed.
                callEvent(new InventoryOpenEvent(online(w[1]), ender ? owner.getEnderChest() : owner.getInventory()));
            }
            case "interact", "break", "place" -> {
                Player p = online(w[1]);
                Block block = new Block(p.getWorld(), Integer.parseInt(w[3]), Integer.parseInt(w[4]),
                    Integer.parseInt(w[5]), Material.valueOf(w[2].toUpperCase()));
                // The block never changes here: Paper would break or place it unless the event is
                // cancelled, but here only the event is called.
                callEvent(switch (w[0]) {
                    case "interact" -> new PlayerInteractEvent(p, block);
                    case "break"    -> new BlockBreakEvent(block, p);
                    default         -> new BlockPlaceEvent(block, p);
                });
            }
            default -> throw new IllegalArgumentException("unknown console line");
        }
    }

    private static boolean onOff(String s) {
        if (!s.equals("on") && !s.equals("off")) throw new IllegalArgumentException("on or off expected");
        return s.equals("on");
    }

    private static ItemStack stack(String[] w) {
        return new ItemStack(Material.valueOf(w[2].toUpperCase()), Integer.parseInt(w[3]));
    }

    private static Location location(World world, String[] w, int i) {
        return new Location(world, Double.parseDouble(w[i]), Double.parseDouble(w[i + 1]), Double.parseDouble(w[i + 2]));
    }

    private Player online(String name) {
        Player p = online.get(name.toLowerCase());
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** join <name> [op] [perm,-perm,...] */
    private void join(String[] w) {
        String name = w[1];
        if (online.containsKey(name.toLowerCase())) throw new IllegalArgumentException(name + " is already online");
        boolean op = Arrays.asList(w).subList(2, w.length).contains("op");
        boolean before = known.containsKey(name.toLowerCase());
        Player p = new Player(this, name, op, before, new Location(worlds.get("world"), 0, 64, 0));
        for (int i = 2; i < w.length; i++)
            if (!w[i].equals("op")) for (String perm : w[i].split(",")) grant(p, perm);
        if (!before) {
            known.put(name.toLowerCase(), name);
            try {
                Files.writeString(playersFile().toPath(), name + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                print("SERVER", "Cannot write " + playersFile() + ": " + e);
            }
        }
        online.put(name.toLowerCase(), p);
        callEvent(new PlayerJoinEvent(p));
    }

    private File playersFile() { return new File(workDir, "players.txt"); }

    private static void grant(Player p, String perm) {
        if (perm.startsWith("-")) p.setPermission(perm.substring(1), false);
        else p.setPermission(perm.startsWith("+") ? perm.substring(1) : perm, true);
    }

    /** PlayerQuitEvent while the player is still online, then the player is gone. */
    public void quit(Player p) {
        if (online.get(p.getName().toLowerCase()) != p) return;
        callEvent(new PlayerQuitEvent(p));
        online.remove(p.getName().toLowerCase());
        p.setOffline();
    }

    /** plugin.yml default (true, false, op, not op); a permission it does not name is for operators. */
    public boolean permissionDefault(String permission, boolean op) {
        Object def = permissionDefaults.get(permission.toLowerCase());
        if (def == null) return op;
        String d = def.toString().toLowerCase().replaceAll("[\\s_]", "");
        if (d.equals("true") || d.equals("false")) return d.equals("true");
        return d.startsWith("!") || d.startsWith("not") ? !op : op;
    }

    // ─── Commands ────────────────────────────────────────────────────────────

    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    /** As on Paper, a command of plugin.yml also answers to "plugin:name", e.g. lantavio:aaamute. */
    private PluginCommand command(String label) {
        String own = pluginName.toLowerCase() + ":";
        return commands.get(label.startsWith(own) ? label.substring(own.length()) : label);
    }

    /** Runs a command line (without slash) as the sender; a command not in plugin.yml is unknown. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts.length == 0 ? "" : parts[0].toLowerCase();
        PluginCommand command = command(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            report("Unhandled exception executing command '" + commandLine + "' in plugin " + pluginName, t);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** The command's completions; without a completer, the online names matching the last word. */
    private List<String> tabComplete(Player p, String cmdLine) {
        String[] parts = cmdLine.split(" ", -1);
        PluginCommand command = command(parts[0].toLowerCase());
        if (command == null) return List.of();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        List<String> result;
        try {
            result = command.tabComplete(p, parts[0].toLowerCase(), args);
        } catch (Throwable t) {
            report("Exception when " + p.getName() + " attempted to tab complete " + cmdLine, t);
            return List.of();
        }
        if (result != null) return result;
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        return online.values().stream().map(Player::getName)
            .filter(n -> n.toLowerCase().startsWith(last)).sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    // ─── Events ──────────────────────────────────────────────────────────────

    @Override
    public void registerEvents(Listener listener, JavaPlugin owner) {
        // The owner argument is ignored here, whereas Paper refuses to register for a plugin that
        // is not enabled and only accepts events that declare a handler list.
        Set<Method> methods = new HashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        // Same-priority handlers of one listener run in method-name order here; Bukkit gathers
        // them through a HashSet and keeps no fixed order.
        methods.stream().sorted(Comparator.comparing(Method::getName)).forEach(m -> {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) return;
            m.setAccessible(true);
            handlers.add(new HandlerMethod(m.getParameterTypes()[0], h.priority(), h.ignoreCancelled(), m, listener));
        });
        handlers.sort(Comparator.comparing(HandlerMethod::priority));
    }

    /** Handlers of the event's own class, LOWEST to MONITOR; a throwing handler is reported. */
    @Override
    public void callEvent(Event event) {
        for (HandlerMethod h : new ArrayList<>(handlers)) {
            if (h.type() != event.getClass()) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                report("Could not pass event " + event.getClass().getSimpleName() + " to " + pluginName, e.getCause());
            } catch (IllegalAccessException e) {
                report("Could not pass event " + event.getClass().getSimpleName() + " to " + pluginName, e);
            }
        }
    }

    @Override public PluginManager getPluginManager() { return this; }

    // ─── Players and worlds ──────────────────────────────────────────────────

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    /** An exact name first, else the online name it begins with that is closest in length. */
    @Override
    public Player getPlayer(String name) {
        Player found = online.get(name.toLowerCase());
        if (found != null) return found;
        int delta = Integer.MAX_VALUE;
        for (Player p : online.values()) {
            if (p.getName().toLowerCase().startsWith(name.toLowerCase()) && p.getName().length() - name.length() < delta) {
                found = p;
                delta = p.getName().length() - name.length();
            }
        }
        return found;
    }

    /** Only the online player of exactly this name, ignoring case. */
    @Override
    public Player getPlayerExact(String name) { return online.get(name.toLowerCase()); }

    @Override
    public Player getPlayer(UUID uuid) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    /** The online player, else one who joined in this folder before, else an unknown name. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = online.get(name.toLowerCase());
        if (p != null) return p;
        String known = this.known.get(name.toLowerCase());
        String n = known != null ? known : name;
        return new OfflinePlayer() {
            @Override public String getName()          { return n; }
            @Override public UUID getUniqueId()        { return Player.uuidOf(n); }
            @Override public boolean hasPlayedBefore() { return known != null; }
            @Override public boolean isOnline()        { return false; }
        };
    }

    @Override
    public List<World> getWorlds() { return List.copyOf(worlds.values()); }

    // ─── Scheduler ───────────────────────────────────────────────────────────

    @Override
    public BukkitScheduler getScheduler() { return this; }

    /** As on Paper, a plugin that is not enabled (e.g. in its onDisable) may schedule nothing. */
    private void schedule(JavaPlugin p, Runnable body, long delay, long period) {
        if (!p.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        tasks.add(new Task(nextTaskId++, body, currentTick + Math.max(1, delay), period));
    }

    /** One tick: every task due runs in order; timers come back after their period. */
    private void tick() {
        currentTick++;
        List<Task> due = tasks.stream().filter(t -> t.due <= currentTick)
            .sorted(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id)).toList();
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.body.run();
            } catch (Throwable e) {
                report("Task #" + t.id + " for " + pluginName + " generated an exception", e);
            }
            if (t.period > 0) t.due = currentTick + t.period;
            else t.cancelled = true;
        }
        tasks.removeIf(t -> t.cancelled);
    }

    @Override
    public void runTask(JavaPlugin p, Runnable task) { schedule(p, task, 0, 0); }

    @Override
    public void runTaskLater(JavaPlugin p, Runnable task, long delay) { schedule(p, task, delay, 0); }

    @Override
    public void runTaskTimer(JavaPlugin p, Runnable task, long delay, long period) {
        schedule(p, task, delay, Math.max(1, period));
    }

    @Override
    public void runTaskAsynchronously(JavaPlugin p, Runnable task) { schedule(p, task, 0, 0); }

    @Override
    public void runTaskTimerAsynchronously(JavaPlugin p, Runnable task, long delay, long period) {
        schedule(p, task, delay, Math.max(1, period));
    }
}
