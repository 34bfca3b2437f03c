// A stand-in for the Paper server's API, not the real one: only the members the plug-in calls (see README.md).
package org.bukkit.plugin.java

import java.io.File
import java.util.logging.Logger
import org.bukkit.Server
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.plugin.Plugin

/** Its server, data folder and logger are given by the server that loads it, before onEnable. */
abstract class JavaPlugin : Plugin {
    lateinit var server: Server internal set
    lateinit var dataFolder: File internal set
    lateinit var logger: Logger internal set

    open fun onEnable() {}
    open fun onDisable() {}
    open fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>) = false
}
