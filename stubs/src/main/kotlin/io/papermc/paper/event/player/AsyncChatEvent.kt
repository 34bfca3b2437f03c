// A stand-in for the Paper server's API, not the real one: only the members the plug-in calls (see README.md).
package io.papermc.paper.event.player

import net.kyori.adventure.text.Component
import org.bukkit.entity.Player

class AsyncChatEvent(val player: Player, private val message: Component) {
    var isCancelled = false
    fun message() = message
}
