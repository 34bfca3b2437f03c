// A stand-in for the Paper server's API, not the real one: only the members the plug-in calls (see README.md).
package org.bukkit.scheduler

import org.bukkit.plugin.Plugin

class BukkitScheduler internal constructor() {
    internal val tasks = ArrayDeque<Runnable>()

    /** Runs the task on the main thread at the next tick: after the input line being handled. */
    fun runTask(plugin: Plugin, task: Runnable) { tasks += task }
}
