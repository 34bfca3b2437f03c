// A stand-in for the Paper server's API, not the real one: only the members the plug-in calls (see README.md).
package org.bukkit.inventory.meta

import net.kyori.adventure.text.Component

class ItemMeta internal constructor(private var name: Component?) {
    fun displayName() = name
    fun displayName(name: Component?) { this.name = name }
}
