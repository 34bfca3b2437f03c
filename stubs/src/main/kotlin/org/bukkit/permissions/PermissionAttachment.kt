// A stand-in for the Paper server's API, not the real one: only the members the plug-in calls (see README.md).
package org.bukkit.permissions

class PermissionAttachment internal constructor(private val holder: MutableList<PermissionAttachment>) {
    internal val permissions = mutableMapOf<String, Boolean>()
    fun setPermission(name: String, value: Boolean) { permissions[name] = value }
    fun remove() = holder.remove(this)
}
