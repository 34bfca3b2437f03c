// A stand-in for the Paper server's API, not the real one: only the members the plug-in calls (see README.md).
package org.bukkit.entity

import org.bukkit.Bukkit
import org.bukkit.OfflinePlayer
import org.bukkit.command.CommandSender
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.inventory.Inventory
import org.bukkit.permissions.PermissionAttachment
import org.bukkit.plugin.Plugin
import standin.StandinServer

interface HumanEntity

class Player internal constructor(override val name: String, private val played: Boolean) : CommandSender, HumanEntity, OfflinePlayer {
    override val uniqueId = StandinServer.uuidOf(name)
    override val isOnline get() = Bukkit.getPlayer(uniqueId) === this
    override fun hasPlayedBefore() = played

    internal var openInventory: Inventory? = null
    private val attachments = mutableListOf<PermissionAttachment>()

    override fun sendMessage(message: String) = Bukkit.host.print(name, message)

    /** What the newest attachment that sets the permission says; else whether the player is op. */
    override fun hasPermission(name: String) =
        attachments.lastOrNull { name in it.permissions }?.permissions?.get(name) ?: (this.name.lowercase() in Bukkit.host.ops)

    fun openInventory(inventory: Inventory) {
        closeInventory()
        openInventory = inventory
        Bukkit.host.show(this, inventory)
    }

    fun closeInventory() {
        val inventory = openInventory ?: return
        openInventory = null
        Bukkit.host.pluginManager.callEvent(InventoryCloseEvent(this, inventory))
    }

    fun addAttachment(plugin: Plugin) = PermissionAttachment(attachments).also { attachments += it }

    /** Nothing is cached: hasPermission reads the attachments each time. */
    fun recalculatePermissions() {}
}
