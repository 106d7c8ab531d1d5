// Stand-in of the Paper server API: only the members the plugin calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of a configuration: its keys in file order, nested sections reached by dotted paths.
 * The getters without a default fall back to the root's defaults at the same full path.
 */
public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    private ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    /** Sets the configuration whose values stand where this one has none. */
    public void setDefaults(ConfigurationSection defaults) { root.defaults = defaults; }

    private Object getDefault(String p) {
        return root.defaults == null ? null : root.defaults.get(path.isEmpty() ? p : path + "." + p);
    }

    public Object get(String p) { return get(p, getDefault(p)); }

    public Object get(String p, Object def) {
        int dot = p.indexOf('.');
        Object v = map.get(dot < 0 ? p : p.substring(0, dot));
        if (dot < 0) return v != null ? v : def;
        return v instanceof ConfigurationSection s ? s.get(p.substring(dot + 1), def) : def;
    }

    /** Sets a value (null removes it); a Map becomes a section. */
    public void set(String p, Object value) {
        int dot = p.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(p);
            else map.put(p, value instanceof Map<?, ?> m ? section(p, m) : value);
            return;
        }
        String key = p.substring(0, dot);
        if (!(map.get(key) instanceof ConfigurationSection)) {
            if (value == null) return;
            map.put(key, section(key, Map.of()));
        }
        ((ConfigurationSection) map.get(key)).set(p.substring(dot + 1), value);
    }

    private ConfigurationSection section(String key, Map<?, ?> values) {
        ConfigurationSection s = new ConfigurationSection(root, path.isEmpty() ? key : path + "." + key);
        values.forEach((k, v) -> s.set(String.valueOf(k), v));
        return s;
    }

    public ConfigurationSection getConfigurationSection(String p) {
        Object v = get(p, null);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        if (!(getDefault(p) instanceof ConfigurationSection)) return null;
        set(p, Map.of());
        return (ConfigurationSection) get(p, null);
    }

    public boolean isSet(String p) { return get(p, null) != null; }

    public Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }

    /** Keys to values; sections stay sections, and deep adds their keys as dotted paths. */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> {
            out.put(k, v);
            if (deep && v instanceof ConfigurationSection s)
                s.getValues(true).forEach((k2, v2) -> out.put(k + "." + k2, v2));
        });
        return out;
    }

    /** Plain nested maps, as written to YAML. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }

    public String getString(String p) {
        Object def = getDefault(p);
        return getString(p, def != null ? def.toString() : null);
    }

    public String getString(String p, String def) {
        Object v = get(p, def);
        return v != null ? v.toString() : def;
    }

    public int getInt(String p)                { return getInt(p, getDefault(p) instanceof Number n ? n.intValue() : 0); }
    public long getLong(String p)              { return getLong(p, getDefault(p) instanceof Number n ? n.longValue() : 0); }
    public double getDouble(String p)          { return getDouble(p, getDefault(p) instanceof Number n ? n.doubleValue() : 0); }
    public boolean getBoolean(String p)        { return getBoolean(p, getDefault(p) instanceof Boolean b && b); }
    public int getInt(String p, int def)       { return get(p, def) instanceof Number n ? n.intValue() : def; }
    public long getLong(String p, long def)    { return get(p, def) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String p, double def) { return get(p, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String p, boolean def) { return get(p, def) instanceof Boolean b ? b : def; }

    /** The list's strings, numbers and booleans as text; an empty list when the path holds none. */
    public List<String> getStringList(String p) {
        List<String> out = new ArrayList<>();
        if (get(p) instanceof List<?> list)
            for (Object o : list)
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character)
                    out.add(String.valueOf(o));
        return out;
    }

    /** The list's maps; an empty list when the path holds none. */
    public List<Map<?, ?>> getMapList(String p) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(p) instanceof List<?> list)
            for (Object o : list)
                if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }
}
