// A stand-in for the Paper server's API, not the real one: only the members the plug-in calls (see README.md).
package org.bukkit.event.player

import org.bukkit.entity.Player

class PlayerJoinEvent(val player: Player)

class PlayerQuitEvent(val player: Player)
