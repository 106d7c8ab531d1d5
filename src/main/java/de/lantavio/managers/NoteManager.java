/*
 * Keeps admin notes per player UUID in memory and mirrors the whole map to data/notes.yml. The
 * constructor loads the file. addNote, removeNote and clearNotes each change the map under the
 * manager's lock and then schedule save on an asynchronous task. save writes every UUID as a
 * top-level key holding a list of author/text/timestamp maps, and load reads that same shape back.
 */
package de.lantavio.managers;

import de.lantavio.LantaVio;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Admin-Notizen pro Spieler.
 * Speichert beliebig viele Notizen mit Autor und Zeitstempel
 * in data/notes.yml.
 */
public class NoteManager {

    // Datenklasse für eine einzelne Notiz
    public static class PlayerNote {
        public final String author;
        public final String text;
        public final long timestamp;

        public PlayerNote(String author, String text, long timestamp) {
            this.author    = author;
            this.text      = text;
            this.timestamp = timestamp;
        }

        /**
         * index is shown exactly as the caller passes it; this method does not work out any
         * numbering.
         */
        public String format(int index, SimpleDateFormat sdf) {
            return "§7#" + index + " §8[" + sdf.format(new Date(timestamp))
                    + "] §e" + author + "§7: §f" + text;
        }
    }

    private final LantaVio plugin;
    private final Map<UUID, List<PlayerNote>> notes = new HashMap<>();
    private File notesFile;
    /**
     * Shared by format callers through getSdf.
     */
    private final SimpleDateFormat sdf =
            new SimpleDateFormat("dd.MM.yy HH:mm");

    public NoteManager(LantaVio plugin) {
        this.plugin    = plugin;
        this.notesFile = new File(plugin.getDataFolder(), "data/notes.yml");
        load();
    }

    // ──────────────────────────────────
    // Basis-Operationen
    // ──────────────────────────────────

    public synchronized void addNote(UUID targetUuid, String targetName,
                                     String author, String text) {
        // targetName is not stored: notes are keyed by UUID only. Every change starts a full
        // asynchronous rewrite of the file; changes and saves hold this manager's lock, so a save
        // sees no half-made change and each later save writes a later state.
        notes.computeIfAbsent(targetUuid, k -> new ArrayList<>())
                .add(new PlayerNote(author, text, System.currentTimeMillis()));
        saveAsync();
    }

    public synchronized boolean removeNote(UUID targetUuid, int index) {
        List<PlayerNote> list = notes.get(targetUuid);
        // Indexes are 0-based. An out-of-range index or an unknown player returns false and
        // schedules no save.
        if (list == null || index < 0 || index >= list.size()) return false;
        list.remove(index);
        // Dropping an emptied list keeps hasNotes accurate and keeps empty keys out of the saved
        // file.
        if (list.isEmpty()) notes.remove(targetUuid);
        saveAsync();
        return true;
    }

    public List<PlayerNote> getNotes(UUID targetUuid) {
        // Returns the stored list itself when one exists. Otherwise it returns a new empty list
        // that is not put into the map, so adding to it stores nothing.
        return notes.getOrDefault(targetUuid, new ArrayList<>());
    }

    public boolean hasNotes(UUID targetUuid) {
        List<PlayerNote> list = notes.get(targetUuid);
        return list != null && !list.isEmpty();
    }

    public int getNoteCount(UUID targetUuid) {
        return getNotes(targetUuid).size();
    }

    public synchronized void clearNotes(UUID targetUuid) {
        notes.remove(targetUuid);
        saveAsync();
    }

    // ──────────────────────────────────
    // Persistenz
    // ──────────────────────────────────

    private void saveAsync() {
        // save is synchronized, so the async run waits until the change that scheduled it has
        // released the lock.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this::save);
    }

    public synchronized void save() {
        // Building a new configuration each time means players whose notes were cleared disappear
        // from the file.
        YamlConfiguration cfg = new YamlConfiguration();
        for (Map.Entry<UUID, List<PlayerNote>> entry : notes.entrySet()) {
            String path = entry.getKey().toString();
            List<Map<String, Object>> serialized = new ArrayList<>();
            for (PlayerNote n : entry.getValue()) {
                Map<String, Object> m = new HashMap<>();
                m.put("author",    n.author);
                m.put("text",      n.text);
                m.put("timestamp", n.timestamp);
                serialized.add(m);
            }
            cfg.set(path, serialized);
        }
        try {
            // Creates the data folder, which may not exist yet on the first save.
            notesFile.getParentFile().mkdirs();
            cfg.save(notesFile);
        } catch (Exception e) {
            plugin.getLogger().warning("[AAA] Fehler beim Speichern der Notizen: " + e.getMessage());
        }
    }

    public void load() {
        if (!notesFile.exists()) return;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(notesFile);
        // Only top-level keys are read, one per player UUID.
        for (String uuidStr : cfg.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                // Any bad value, such as a key that is not a UUID or a missing timestamp, throws
                // and is caught below, which skips that player's notes entirely.
                List<Map<?, ?>> raw = cfg.getMapList(uuidStr);
                List<PlayerNote> list = new ArrayList<>();
                for (Map<?, ?> m : raw) {
                    list.add(new PlayerNote(
                            (String) m.get("author"),
                            (String) m.get("text"),
                            ((Number) m.get("timestamp")).longValue()));
                }
                // Loaded entries are added to the map without clearing it first; empty lists are
                // left out, as in removeNote.
                if (!list.isEmpty()) notes.put(uuid, list);
            } catch (Exception ignored) {}
        }
    }

    public SimpleDateFormat getSdf() { return sdf; }
}
