package de.lantavio.managers;

import de.lantavio.LantaVio;
import de.lantavio.utils.AAAAction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Erkennt Spieler mit anormaler Bewegungsgeschwindigkeit (Speed-Hack).
 * 
 * Algorithmus: Vergleicht die Distanz zur zuletzt gespeicherten Position
 * (mindestens 500 ms alt) mit dem maximal möglichen Wert für den aktuellen Zustand.
 */
public class SpeedManager {

    private final LantaVio plugin;
    /**
     * Reference position per player. It is replaced only after at least 500 ms, so each check
     * spans a window of 500 ms or more, not a single move event.
     */
    private final Map<UUID, LocationEntry> lastLocations = new HashMap<>();
    private final Map<UUID, Integer> speedViolations = new HashMap<>();

    // Maximale Bewegungsgeschwindigkeit pro Tick
    private static final double MAX_WALK_PER_TICK    = 0.4;  // Blöcke/Tick beim Laufen
    private static final double MAX_SPRINT_PER_TICK  = 0.55; // Blöcke/Tick beim Sprinten
    private static final double MAX_FLY_PER_TICK     = 1.2;  // Blöcke/Tick beim Fliegen

    public SpeedManager(LantaVio plugin) {
        this.plugin = plugin;
    }

    /**
     * Prüft die Bewegungsgeschwindigkeit eines Spielers.
     * @param player       Spieler
     * @param from         Vorherige Position
     * @param to           Neue Position
     */
    public void checkSpeed(Player player, Location from, Location to) {
        if (!plugin.getConfigManager().isSpeedMonitorEnabled()) return;
        if (player.hasPermission("aaa.exempt")) return;
        if (plugin.getBypassManager().hasBypass(player)) return;

        UUID uuid = player.getUniqueId();
        LocationEntry last = lastLocations.get(uuid);
        long now = System.currentTimeMillis();

        // The first move only seeds the reference point and is never checked.
        if (last == null) {
            lastLocations.put(uuid, new LocationEntry(to, now));
            return;
        }

        // Nur X-Z-Ebene prüfen
        long elapsed = now - last.timestamp;
        // The reference stays unchanged, so the next event measures over the accumulated interval.
        if (elapsed < 500) return; // Zu kurzer Abstand — ignorieren

        double dx = to.getX() - last.location.getX();
        double dz = to.getZ() - last.location.getZ();
        // Horizontal distance only, so falling and jumping never count as speed.
        double distance = Math.sqrt(dx * dx + dz * dz);
        // One tick is 50 ms. Example: 6 blocks in 500 ms is 10 ticks, giving 0.6 b/tick. That
        // exceeds the sprint limit of 0.55 at multiplier 1.
        double speedPerTick = distance / (elapsed / 50.0); // ms → ticks

        // Update letzte Position
        lastLocations.put(uuid, new LocationEntry(to, now));

        // Maximal erlaubte Geschwindigkeit bestimmen
        double maxAllowed;
        if (player.isFlying()) {
            maxAllowed = MAX_FLY_PER_TICK * plugin.getConfigManager().getMaxFlySpeedMultiplier();
        } else if (player.isSprinting()) {
            maxAllowed = MAX_SPRINT_PER_TICK * plugin.getConfigManager().getMaxWalkSpeedMultiplier();
        } else {
            maxAllowed = MAX_WALK_PER_TICK * plugin.getConfigManager().getMaxWalkSpeedMultiplier();
        }

        if (speedPerTick > maxAllowed) {
            // Aufeinanderfolgende Verstöße zählen — erst bei 3+ alarmieren
            int violations = speedViolations.merge(uuid, 1, Integer::sum);
            if (violations >= 3) {
                // Reset after alerting, so the next alert needs three more violations.
                speedViolations.put(uuid, 0);
                String details = String.format("%.2f b/tick (Limit: %.2f, Zustand: %s)",
                    speedPerTick, maxAllowed,
                    player.isFlying() ? "Fly" : player.isSprinting() ? "Sprint" : "Walk");
                plugin.getLogManager().log(player.getName(), AAAAction.SPEED_VIOLATION, details);
                plugin.getViolationManager().addViolation(player,
                    "Überhöhte Geschwindigkeit: " + details, AAAAction.SPEED_VIOLATION);
                plugin.getSessionManager().addSuspicious(uuid, "Speed-Anomalie");

                if (plugin.getConfigManager().isSpeedReset()) {
                    // 0.2 and 0.1 are the Bukkit default walk and fly speeds.
                    player.setWalkSpeed(0.2f);
                    player.setFlySpeed(0.1f);
                    player.sendMessage(plugin.getConfigManager().getPrefix()
                        + "§cÜberhöhte Geschwindigkeit erkannt! Deine Speed wurde zurückgesetzt.");
                }
            }
        } else {
            speedViolations.remove(uuid);
        }
    }

    /** Entfernt Spieler aus dem Tracking. */
    public void removePlayer(UUID uuid) {
        // Clearing both means the next check only seeds a fresh reference point.
        lastLocations.remove(uuid);
        speedViolations.remove(uuid);
    }

    // ─── Interne Datenklasse ──────────────────────────────────────────────────
    private static class LocationEntry {
        final Location location;
        final long timestamp;

        LocationEntry(Location location, long timestamp) {
            this.location  = location;
            this.timestamp = timestamp;
        }
    }
}
