// A stand-in for a Paper server, not the real one: it loads the plug-in named in plugin.yml on the classpath
// and drives it from typed lines (see README.md).
package standin

import io.papermc.paper.event.player.AsyncChatEvent
import java.io.File
import java.util.UUID
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.OfflinePlayer
import org.bukkit.Server
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.entity.Player
import org.bukkit.event.inventory.ClickType
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.yaml.snakeyaml.Yaml

/** A server in [folder] that prints every line a player or the console would see through [out]. */
class StandinServer(private val folder: File, private val out: (String) -> Unit) {
    internal val players = linkedMapOf<String, Player>()
    internal val ops = mutableSetOf<String>()
    internal val pluginManager = PluginManager()
    internal val scheduler = BukkitScheduler()
    internal val console: CommandSender = object : CommandSender {
        override fun sendMessage(message: String) = print("Console", message)
        override fun hasPermission(name: String) = true
    }
    private val userCache = File(folder, "usercache.txt")
    private val knownNames = mutableListOf<String>()
    private lateinit var commands: Set<String>
    private lateinit var plugin: JavaPlugin

    /** Reads plugin.yml, creates its main class, gives it its folder, logger and server, and enables it. */
    fun start() {
        Bukkit.host = this
        folder.mkdirs()
        if (userCache.exists()) knownNames += userCache.readLines()
        val description = Yaml().load<Map<String, Any?>>(javaClass.classLoader.getResource("plugin.yml")!!.readText())
        val name = description["name"].toString()
        commands = (description["commands"] as Map<*, *>).keys.map { it.toString().lowercase() }.toSet()
        plugin = Class.forName(description["main"].toString()).getConstructor().newInstance() as JavaPlugin
        plugin.server = Server(pluginManager)
        plugin.dataFolder = File(folder, "plugins/$name")
        plugin.logger = Logger.getAnonymousLogger().apply {
            useParentHandlers = false
            addHandler(object : Handler() {
                override fun publish(record: LogRecord) = out("[${record.level}] [$name] ${record.message}")
                override fun flush() {}
                override fun close() {}
            })
        }
        plugin.onEnable()
    }

    fun stop() = plugin.onDisable()

    /** One typed line (see README.md); then the tasks it scheduled. */
    fun handle(line: String) {
        val words = line.split(" ")
        try {
            when (words[0]) {
                "join" -> join(words[1])
                "quit" -> quit(player(words[1]))
                "op" -> ops += words[1].lowercase()
                "chat" -> chat(player(words[1]), line.split(" ", limit = 3)[2])
                "tab" -> tab(player(words[1]), line.split(" ", limit = 3)[2].removePrefix("/"))
                "put" -> {
                    val (player, inventory) = onScreen(words[1])
                    val event = InventoryDragEvent(player, inventory)
                    pluginManager.callEvent(event)
                    // A put fires only an InventoryDragEvent, then sets the slot; on a real
                    // server, placing an item into one slot by clicking fires an
                    // InventoryClickEvent.
                    if (!event.isCancelled) inventory.setItem(words[2].toInt(), ItemStack(Material.valueOf(words[3])))
                }
                "click" -> {
                    val (player, inventory) = onScreen(words[1])
                    val event = InventoryClickEvent(player, inventory, words[2].toInt(), ClickType.valueOf(words[3]))
                    pluginManager.callEvent(event)
                    if (!event.isCancelled) inventory.setItem(event.slot, null)
                }
                "close" -> player(words[1]).closeInventory()
                "" -> {}
                else -> dispatch(console, line)
            }
            // Tasks queued while these run are drained too, before the next line; a real server
            // leaves a task scheduled from a task to the next tick.
            while (scheduler.tasks.isNotEmpty()) scheduler.tasks.removeFirst().run()
        } catch (e: Exception) {
            out("[Console] Error: ${e.cause ?: e}")
        }
    }

    private fun player(name: String) = Bukkit.getPlayer(name) ?: error("$name is not online")

    /** The inventory the player has open on screen, if any. */
    fun openInventory(name: String): Inventory? = Bukkit.getPlayer(name)?.openInventory

    private fun onScreen(name: String): Pair<Player, Inventory> {
        val player = player(name)
        return player to (player.openInventory ?: error("$name has no inventory open"))
    }

    private fun join(name: String) {
        require(Bukkit.getPlayer(name) == null) { "$name is already online" }
        val known = knownNames.find { it.equals(name, true) }
        if (known == null) {
            knownNames += name
            userCache.writeText(knownNames.joinToString("\n"))
        }
        val player = Player(known ?: name, known != null)
        players[name.lowercase()] = player
        console.sendMessage("${player.name} joined the game")
        pluginManager.callEvent(PlayerJoinEvent(player))
    }

    private fun quit(player: Player) {
        player.closeInventory()
        pluginManager.callEvent(PlayerQuitEvent(player))
        players.remove(player.name.lowercase())
        console.sendMessage("${player.name} left the game")
    }

    /** A line starting with / is a command; anything else is chat, shown to everyone unless cancelled. */
    private fun chat(player: Player, text: String) {
        if (text.startsWith("/")) {
            dispatch(player, text.substring(1))
            return
        }
        val event = AsyncChatEvent(player, Component.text(text))
        // The event is called on the same thread as the commands, whereas Paper fires
        // AsyncChatEvent off the main thread.
        pluginManager.callEvent(event)
        if (!event.isCancelled) (players.values + console).forEach { it.sendMessage("<${player.name}> $text") }
    }

    private fun tab(player: Player, text: String) {
        val words = text.split(" ")
        val label = words[0].lowercase()
        val completer = plugin as? TabCompleter
        // A null answer, or a plug-in that is no TabCompleter, gives no suggestions, where Bukkit
        // falls back to online player names.
        val suggestions = if (label !in commands || completer == null) null
            else completer.onTabComplete(player, Command(label), words[0], words.drop(1).toTypedArray())
        out("[${player.name}] suggestions: ${suggestions.orEmpty().joinToString(", ")}")
    }

    internal fun dispatch(sender: CommandSender, commandLine: String): Boolean {
        val words = commandLine.split(" ")
        val label = words[0].lowercase()
        // Only the command names in plugin.yml are known; their aliases and the server's own
        // commands answer Unknown command here.
        if (label !in commands) {
            sender.sendMessage("Unknown command: $commandLine")
            return false
        }
        // A false from onCommand is only returned; Bukkit would also send the command's usage
        // text.
        return plugin.onCommand(sender, Command(label), words[0], words.drop(1).toTypedArray())
    }

    internal fun print(name: String, message: String) = message.lines().forEach { out("[$name] $it") }

    internal fun show(player: Player, inventory: Inventory) {
        out("[${player.name}] opens '${plain(inventory.title)}' (${inventory.size} slots)")
        for (slot in 0 until inventory.size) {
            val item = inventory.getItem(slot) ?: continue
            val name = item.itemMeta?.displayName()?.let { " '${plain(it)}'" } ?: ""
            out("[${player.name}]   $slot=${item.type}$name")
        }
    }

    internal fun knownPlayer(match: (String) -> Boolean) =
        knownNames.find(match)?.let { Offline(it, uuidOf(it), true) }

    /** A player who is not online, or was never seen. */
    internal class Offline(override val name: String?, override val uniqueId: UUID, private val played: Boolean) : OfflinePlayer {
        override val isOnline get() = Bukkit.getPlayer(uniqueId) != null
        override fun hasPlayedBefore() = played
    }

    companion object {
        /** The UUID a server without sign-in gives a name. */
        internal fun uuidOf(name: String): UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())

        private fun plain(text: Component) = PlainTextComponentSerializer.plainText().serialize(text)
    }
}

/** Starts the server in the folder given (default run/) and reads lines from standard input until `stop`. */
fun main(args: Array<String>) {
    val server = StandinServer(File(args.getOrElse(0) { "run" }), ::println)
    server.start()
    val input = System.`in`.bufferedReader(Charsets.UTF_8)
    while (true) {
        val line = input.readLine() ?: break
        if (line.trim() == "stop") break
        server.handle(line)
    }
    server.stop()
}
