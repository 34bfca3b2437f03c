// A stand-in for the Paper server's API, not the real one: only the members the plug-in calls (see README.md).
package org.bukkit.plugin

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener

interface Plugin

class PluginManager internal constructor() {
    private val handlers = mutableListOf<Pair<EventPriority, (Any) -> Unit>>()

    fun registerEvents(listener: Listener, plugin: Plugin) {
        // Public methods only; Bukkit also finds declared private handlers.
        for (method in listener.javaClass.methods) {
            val handler = method.getAnnotation(EventHandler::class.java) ?: continue
            val type = method.parameterTypes[0]
            handlers += handler.priority to { event -> if (type.isInstance(event)) method.invoke(listener, event) }
        }
        handlers.sortBy { it.first }
    }

    /** Hands the event to every handler that takes its type, in priority order. */
    internal fun callEvent(event: Any) = handlers.forEach { it.second(event) }
}
