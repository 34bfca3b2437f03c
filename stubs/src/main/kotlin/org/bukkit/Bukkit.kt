// A stand-in for the Paper server's API, not the real one: only the members the plug-in calls (see README.md).
package org.bukkit

import java.util.UUID
import net.kyori.adventure.text.Component
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.plugin.PluginManager
import standin.StandinServer

object Bukkit {
    internal lateinit var host: StandinServer

    fun getOnlinePlayers(): Collection<Player> = host.players.values.toList()
    fun getPlayer(name: String): Player? = host.players[name.lowercase()]
    fun getPlayer(id: UUID): Player? = host.players.values.find { it.uniqueId == id }
    fun getOfflinePlayerIfCached(name: String): OfflinePlayer? = getPlayer(name) ?: host.knownPlayer { it.equals(name, true) }
    fun getOfflinePlayer(name: String): OfflinePlayer = getOfflinePlayerIfCached(name) ?: StandinServer.Offline(name, StandinServer.uuidOf(name), false)
    fun getOfflinePlayer(id: UUID): OfflinePlayer =
        getPlayer(id) ?: host.knownPlayer { StandinServer.uuidOf(it) == id } ?: StandinServer.Offline(null, id, false)
    /**
     * The owner is dropped and the size is never checked; Bukkit keeps the holder and throws
     * unless the size is a multiple of 9 from 9 to 54.
     */
    fun createInventory(owner: InventoryHolder?, size: Int, title: Component) = Inventory(size, title)
    fun dispatchCommand(sender: CommandSender, commandLine: String) = host.dispatch(sender, commandLine)
    fun getConsoleSender() = host.console
    fun getScheduler() = host.scheduler
}

enum class Material { AIR, STONE, DIRT, OAK_LOG, GLASS, CHEST, BARRIER, DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, APPLE, BREAD, PAPER, BOOK, COMPASS, CLOCK, ARROW }

interface OfflinePlayer {
    val uniqueId: UUID
    val name: String?
    val isOnline: Boolean
    fun hasPlayedBefore(): Boolean
}

class Server internal constructor(val pluginManager: PluginManager)
