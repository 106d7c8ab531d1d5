// Stand-in of the Paper server API: only the members the plugin calls.
package org.bukkit.event;

/** Handlers are called from LOWEST to MONITOR. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
