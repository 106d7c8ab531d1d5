package de.lantavio.managers;

import de.lantavio.LantaVio;
import de.lantavio.utils.AAAAction;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Verwaltet, welche Admins welche Spieler in Echtzeit überwachen.
 *
 * <p>Ein Admin kann mehrere Spieler beobachten. Ein Spieler kann von mehreren
 * Admins gleichzeitig beobachtet werden.
 */
public class WatchManager {

    private final LantaVio plugin;

    /**
     * Schlüssel: UUID des beobachtenden Admins.
     * Wert: Set der UUIDs aller gerade beobachteten Spieler.
     */
    private final Map<UUID, Set<UUID>> watchList = new HashMap<>();

    public WatchManager(LantaVio plugin) {
        this.plugin = plugin;
    }

    // ─── Watch anlegen / beenden ──────────────────────────────────────────────

    /**
     * Startet das Beobachten eines Spielers.
     * Kein Limit: beliebig viele Spieler können beobachtet werden.
     *
     * @param watcherUuid UUID des Admins
     * @param targetUuid  UUID des beobachteten Spielers
     * @param watcherName Name des Admins (für Log)
     * @param targetName  Name des beobachteten Spielers (für Log)
     * @return true (immer erfolgreich)
     */
    public boolean addWatch(UUID watcherUuid, UUID targetUuid,
                            String watcherName, String targetName) {
        // A repeated pair leaves the set unchanged but still logs WATCH_START again.
        watchList.computeIfAbsent(watcherUuid, uuid -> new HashSet<>()).add(targetUuid);
        plugin.getLogManager().log(watcherName, AAAAction.WATCH_START,
            watcherName + " überwacht jetzt " + targetName);
        // Always true, even for a duplicate.
        return true;
    }

    /**
     * Beendet das Beobachten eines Spielers.
     *
     * @param watcherUuid UUID des Admins
     * @param targetUuid  UUID des beobachteten Spielers
     * @param watcherName Name des Admins
     * @param targetName  Name des beobachteten Spielers
     * @return true wenn der Watch existierte und beendet wurde
     */
    public boolean removeWatch(UUID watcherUuid, UUID targetUuid,
                               String watcherName, String targetName) {
        Set<UUID> targets = watchList.get(watcherUuid);
        if (targets == null || !targets.contains(targetUuid)) return false;

        targets.remove(targetUuid);
        // Drops the empty set to keep the map free of empty entries.
        if (targets.isEmpty()) watchList.remove(watcherUuid);

        plugin.getLogManager().log(watcherName, AAAAction.WATCH_STOP,
            watcherName + " überwacht " + targetName + " nicht mehr");
        return true;
    }

    // ─── Abfragen ─────────────────────────────────────────────────────────────

    /**
     * Prüft ob ein bestimmter Spieler von irgendeinem Admin beobachtet wird.
     *
     * @param targetUuid UUID des Spielers
     * @return true wenn mindestens ein Admin diesen Spieler beobachtet
     */
    public boolean isBeingWatched(UUID targetUuid) {
        // Linear scan over every watcher, since there is no reverse index.
        for (Set<UUID> targets : watchList.values()) {
            if (targets.contains(targetUuid)) return true;
        }
        return false;
    }

    /**
     * Prüft ob ein bestimmter Admin gerade einen bestimmten Spieler beobachtet.
     */
    public boolean isWatcher(UUID watcherUuid, UUID targetUuid) {
        Set<UUID> targets = watchList.get(watcherUuid);
        return targets != null && targets.contains(targetUuid);
    }

    /**
     * Gibt zurück ob ein Admin überhaupt irgendjemanden beobachtet.
     */
    public boolean isWatchingAnyone(UUID watcherUuid) {
        Set<UUID> targets = watchList.get(watcherUuid);
        return targets != null && !targets.isEmpty();
    }

    /**
     * Gibt alle Spieler-UUIDs zurück, die ein Admin gerade beobachtet.
     */
    public Set<UUID> getWatching(UUID watcherUuid) {
        // An existing watcher gets the live set, so changing it changes the watch list. With no
        // entry, the empty set returned cannot be modified.
        return watchList.getOrDefault(watcherUuid, Collections.emptySet());
    }

    /**
     * Gibt alle Admin-UUIDs zurück, die einen bestimmten Spieler beobachten.
     */
    public Set<UUID> getWatchers(UUID targetUuid) {
        // A new set on each call, so changing it does not affect the watch list.
        Set<UUID> result = new HashSet<>();
        for (Map.Entry<UUID, Set<UUID>> entry : watchList.entrySet()) {
            if (entry.getValue().contains(targetUuid)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /**
     * Entfernt alle Watches, die ein bestimmter Admin angelegt hat.
     */
    public void removeAllWatchesFor(UUID playerUuid) {
        // Removes only this admin's own watches. The player stays in other admins' target sets,
        // and nothing is logged.
        watchList.remove(playerUuid);
    }
}
