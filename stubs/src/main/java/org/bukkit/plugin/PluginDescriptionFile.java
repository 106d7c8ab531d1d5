// Stand-in of the Paper server API: only the members the plugin calls.
package org.bukkit.plugin;

import java.util.Map;

/** The plugin's plugin.yml. */
public class PluginDescriptionFile {
    private final Map<?, ?> yaml;

    public PluginDescriptionFile(Map<?, ?> yaml) { this.yaml = yaml; }

    public String getName()    { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain()    { return String.valueOf(yaml.get("main")); }
}
