// A stand-in for the Paper server's API, not the real one: only the members the plug-in calls (see README.md).
package org.bukkit.event.inventory

import org.bukkit.entity.HumanEntity
import org.bukkit.inventory.Inventory

enum class ClickType(val isLeftClick: Boolean, val isRightClick: Boolean) {
    LEFT(true, false), RIGHT(false, true), SHIFT_LEFT(true, false), SHIFT_RIGHT(false, true)
}

/** A click in a slot of the inventory open on screen. */
class InventoryClickEvent(val whoClicked: HumanEntity, val inventory: Inventory, val slot: Int, val click: ClickType) {
    /**
     * Never the player's own or null, unlike Bukkit.
     */
    val clickedInventory: Inventory? = inventory
    val currentItem get() = inventory.getItem(slot)
    val isShiftClick get() = click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT
    var isCancelled = false
}

class InventoryDragEvent(val whoClicked: HumanEntity, val inventory: Inventory) {
    var isCancelled = false
}

class InventoryCloseEvent(val player: HumanEntity, val inventory: Inventory)
