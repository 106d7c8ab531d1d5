// Stand-in of the Paper server API: only the members the plugin calls.
package org.bukkit.plugin;

/** Thrown when a plugin that is not enabled asks the server for something, e.g. a task. */
public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
