// A stand-in for the Paper server's API, not the real one: only the members the plug-in calls (see README.md).
package org.bukkit.event

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class EventHandler(val priority: EventPriority = EventPriority.NORMAL)

/** Handlers run in this order. */
enum class EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }

interface Listener
