// Stand-in of the Paper server API: only the members the plugin calls.
package org.bukkit.entity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.inventory.Inventory;

import paperstub.StandInServer;

/** An online player of the stand-in server; everything it receives is printed. */
public class Player implements CommandSender, OfflinePlayer {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean playedBefore;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Inventory inventory  = new Inventory(this, InventoryType.PLAYER, 41);
    private final Inventory enderChest = new Inventory(this, InventoryType.ENDER_CHEST, 27);
    private boolean op, online = true, flying, sprinting;
    private float flySpeed = 0.1f, walkSpeed = 0.2f;
    private GameMode gameMode = GameMode.SURVIVAL;
    private Location location;

    public Player(StandInServer server, String name, boolean op, boolean playedBefore, Location spawn) {
        this.server = server;
        this.name = name;
        this.uuid = uuidOf(name);
        this.op = op;
        this.playedBefore = playedBefore;
        this.location = spawn;
    }

    /** The offline-mode UUID, the same at every start. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName()         { return name; }
    @Override public UUID getUniqueId()       { return uuid; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public boolean isOnline()       { return online; }
    public boolean isOp()                     { return op; }

    /** An explicit grant or revoke wins, else the plugin.yml default, else operators only. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission.toLowerCase());
        return set != null ? set : server.permissionDefault(permission, op);
    }

    /** Grants (true) or takes (false) a permission. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission.toLowerCase(), value);
    }

    @Override
    public void sendMessage(String message) { server.print(name, message); }

    public void sendActionBar(Component message) { server.print(name + " actionbar", plain(message)); }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print(name + " sound", sound.name());
    }

    public void kickPlayer(String reason) {
        server.print(name + " kicked", reason);
        server.quit(this);
    }

    private static String plain(Component c) {
        StringBuilder sb = new StringBuilder(c instanceof TextComponent t ? t.content() : "");
        for (Component child : c.children()) sb.append(plain(child));
        return sb.toString();
    }

    public InetSocketAddress getAddress() { return new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565); }

    public Location getLocation()  { return location; }
    public World getWorld()        { return location.getWorld(); }
    public Inventory getInventory()  { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    public GameMode getGameMode()  { return gameMode; }
    public boolean isFlying()      { return flying; }
    public boolean isSprinting()   { return sprinting; }
    public float getFlySpeed()     { return flySpeed; }

    /** As on Bukkit, a change of mode fires PlayerGameModeChangeEvent and happens unless cancelled. */
    public void setGameMode(GameMode mode) {
        if (mode == gameMode) return;
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
        server.callEvent(event);
        if (!event.isCancelled()) gameMode = mode;
    }

    public void setFlying(boolean value)      { flying = value; }
    public void setSprinting(boolean value)   { sprinting = value; }
    public void setFlySpeed(float value)      { flySpeed = value; }
    public void setWalkSpeed(float value)     { walkSpeed = value; }

    /** Sets the position without an event (the server fires the move and teleport events). */
    public void setLocation(Location location) { this.location = location; }

    /** Marks the player as gone; the server calls it when the player quits. */
    public void setOffline() { online = false; }
}
