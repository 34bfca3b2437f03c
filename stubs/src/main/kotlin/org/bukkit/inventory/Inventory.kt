// A stand-in for the Paper server's API, not the real one: only the members the plug-in calls (see README.md).
package org.bukkit.inventory

import net.kyori.adventure.text.Component
import org.bukkit.Material
import org.bukkit.inventory.meta.ItemMeta

interface InventoryHolder

class Inventory internal constructor(val size: Int, internal val title: Component) {
    private val slots = arrayOfNulls<ItemStack>(size)
    fun getItem(slot: Int) = slots[slot]
    fun setItem(slot: Int, item: ItemStack?) { slots[slot] = item }
}

class ItemStack(val type: Material) : Cloneable {
    private var displayName: Component? = null

    /** A copy of the item's meta (none for AIR); setting it copies it back. */
    var itemMeta: ItemMeta?
        get() = if (type == Material.AIR) null else ItemMeta(displayName)
        set(meta) { displayName = meta?.displayName() }

    public override fun clone() = super.clone() as ItemStack
}
