// A stand-in for the Paper server's API, not the real one: only the members the plug-in calls (see README.md).
package org.bukkit.command

class Command(val name: String)

interface CommandSender {
    fun sendMessage(message: String)
    fun hasPermission(name: String): Boolean
}

interface TabCompleter {
    fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<out String>): MutableList<String>?
}
