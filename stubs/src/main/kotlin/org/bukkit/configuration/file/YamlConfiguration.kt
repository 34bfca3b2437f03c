// A stand-in for the Paper server's API, not the real one: only the members the plug-in calls (see README.md).
package org.bukkit.configuration.file

import java.io.File
import org.bukkit.configuration.ConfigurationSection
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

class YamlConfiguration : ConfigurationSection(linkedMapOf()) {
    fun save(file: File) {
        file.parentFile?.mkdirs()
        file.writeText(yaml().dump(values))
    }

    companion object {
        private fun yaml() = Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK })

        fun loadConfiguration(file: File) = YamlConfiguration().apply {
            // Missing file throws; Bukkit returns an empty one.
            yaml().load<Map<String, Any?>>(file.readText())?.let { values.putAll(it) }
        }
    }
}
