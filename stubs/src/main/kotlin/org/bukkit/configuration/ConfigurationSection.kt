// A stand-in for the Paper server's API, not the real one: only the members the plug-in calls (see README.md).
package org.bukkit.configuration

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Material
import org.bukkit.inventory.ItemStack

/** A tree of values under dotted paths; an ItemStack is kept as a map of its type and display name. */
open class ConfigurationSection internal constructor(internal val values: MutableMap<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun set(path: String, value: Any?) {
        val keys = path.split('.')
        var section = values
        for (key in keys.dropLast(1)) section = section.getOrPut(key) { linkedMapOf<String, Any?>() } as MutableMap<String, Any?>
        // An ItemStack is reduced to its type and its display name as plain text, so component
        // styling and every other property are lost; Bukkit saves the whole serialized item.
        section[keys.last()] = if (value !is ItemStack) value else linkedMapOf(
            "type" to value.type.name,
            "name" to value.itemMeta?.displayName()?.let { PlainTextComponentSerializer.plainText().serialize(it) })
    }

    private fun get(path: String): Any? = path.split('.').fold<String, Any?>(values) { node, key -> (node as? Map<*, *>)?.get(key) }

    @Suppress("UNCHECKED_CAST")
    fun getKeys(deep: Boolean): Set<String> = values.flatMapTo(linkedSetOf()) { (key, value) ->
        val below = if (deep && value is Map<*, *>) ConfigurationSection(value as MutableMap<String, Any?>).getKeys(true) else emptySet()
        listOf(key) + below.map { "$key.$it" }
    }

    fun getString(path: String): String? = get(path)?.toString()
    fun getStringList(path: String): List<String> = (get(path) as? List<*>)?.map { it.toString() } ?: emptyList()
    fun getInt(path: String): Int = (get(path) as? Number)?.toInt() ?: 0
    fun getBoolean(path: String, default: Boolean): Boolean = get(path) as? Boolean ?: default

    @Suppress("UNCHECKED_CAST")
    fun getConfigurationSection(path: String) = (get(path) as? MutableMap<String, Any?>)?.let { ConfigurationSection(it) }

    fun getItemStack(path: String): ItemStack? {
        val stored = get(path) as? Map<*, *> ?: return null
        val item = ItemStack(Material.valueOf(stored["type"].toString()))
        val name = stored["name"] as? String ?: return item
        item.itemMeta = item.itemMeta?.apply { displayName(Component.text(name)) }
        return item
    }
}
