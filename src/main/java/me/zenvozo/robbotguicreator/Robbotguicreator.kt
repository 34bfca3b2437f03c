/*
 * Runs a Paper plugin that lets admins build chest-style menus with /gui, fill them in an editor
 * inventory, bind console commands to slots by typing in chat, and grant single players access.
 * Each menu lives in the `guis` map, and every change is written at once by saveGui to
 * guis/<id>.yml. Per-player grants are kept in guiPermissions and permissions.yml. A player moves
 * through the states Editing, then AwaitingCommand or AwaitingRename, then Editing again: a
 * shift-click in the editor moves to an input state, and onChat takes the next chat message and
 * reopens the editor. applyPermissions turns grants into permission attachments whenever grants,
 * nodes or menus change, and when a player joins.
 */
package me.zenvozo.robbotguicreator

import io.papermc.paper.event.player.AsyncChatEvent
import java.io.File
import java.util.UUID
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import org.bukkit.permissions.PermissionAttachment
import org.bukkit.plugin.java.JavaPlugin

/**
 * One object serves as the plugin, the event listener and the tab completer, and onEnable
 * registers it as its own listener.
 */
class Robbotguicreator : JavaPlugin(), Listener, TabCompleter {

    // ─── Data Models ─────────────────────────────────────────────────────────

    data class GuiItem(
        val item: ItemStack,
        val commands: MutableList<String> = mutableListOf()
    )

    /**
     * `id` is the lowercase map key, the YAML file name and the suffix of the default permission
     * node. `items` maps a slot index in 0 until `size` to what sits there.
     */
    data class Gui(
        val id: String,
        var title: String,
        var permission: String,
        val size: Int,
        var isPublic: Boolean = false,
        val items: MutableMap<Int, GuiItem> = mutableMapOf()
    )

    /**
     * A player has at most one entry in playerStates. Editing keeps the exact inventory opened by
     * openEditor, so the click and close handlers can tell it apart from the player's other
     * inventories. The two Awaiting states record which GUI and slot the next chat message applies
     * to.
     */
    sealed class PlayerState {
        data class Editing(val guiId: String, val inventory: Inventory) : PlayerState()
        data class AwaitingCommand(val guiId: String, val slot: Int) : PlayerState()
        data class AwaitingRename(val guiId: String, val slot: Int) : PlayerState()
    }

    // ─── State ───────────────────────────────────────────────────────────────

    /** All loaded GUIs, keyed by id. */
    private val guis = mutableMapOf<String, Gui>()

    /** Inventory → gui id, for open viewer sessions. Cleared on inventory close. */
    private val openGuiMap = mutableMapOf<Inventory, String>()

    /** Per-player editor / input state. */
    private val playerStates = mutableMapOf<UUID, PlayerState>()

    /** guiId → set of UUIDs that have been explicitly granted access. */
    private val guiPermissions = mutableMapOf<String, MutableSet<UUID>>()

    /** Active PermissionAttachments per online player, so we can remove them cleanly. */
    private val attachments = mutableMapOf<UUID, PermissionAttachment>()

    /**
     * The getter builds a new File on each access. The file maps each GUI id to a list of UUID
     * strings.
     */
    private val permissionsFile get() = File(dataFolder, "permissions.yml")

    // ─── Lifecycle ───────────────────────────────────────────────────────────

    override fun onEnable() {
        server.pluginManager.registerEvents(this, this)
        // Creates the folder up front so that the first saveGui of a new GUI has somewhere to
        // write.
        File(dataFolder, "guis").mkdirs()
        loadAllGuis()
        // Must follow loadAllGuis, because applyPermissions looks up each granted GUI's node in
        // `guis` and skips ids that are not loaded.
        loadPermissions()
        // Players who are already online, for example after a reload, get no join event, so their
        // attachments are built here.
        for (player in Bukkit.getOnlinePlayers()) {
            applyPermissions(player)
        }
        logger.info("ZenvozoGuiCreator enabled ✔")
    }

    override fun onDisable() {
        // Writes every GUI before shutdown, then detaches all attachments so that granted nodes do
        // not stay on online players.
        guis.values.forEach { saveGui(it) }
        attachments.values.forEach { it.remove() }
        attachments.clear()
        logger.info("ZenvozoGuiCreator disabled — all GUIs saved.")
    }

    // ─── Commands ────────────────────────────────────────────────────────────

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        if (!command.name.equals("gui", ignoreCase = true)) return false

        // forceopen can be run from console / NPC scripts
        if (args.isNotEmpty() && args[0].equals("forceopen", ignoreCase = true)) {
            // forceopen is handled before the Player check so that the console can run it. It
            // checks robbotgui.admin on the sender only, never the target's access or isPublic.
            if (!sender.hasPermission("robbotgui.admin")) { sender.sendMessage("§cYou don't have permission to do that."); return true }
            if (args.size < 3) { sender.sendMessage("§cUsage: /gui forceopen <id> <player>"); return true }
            // Ids are lowercased here because keys are stored in lowercase.
            val gui = guis[args[1].lowercase()] ?: run {
                sender.sendMessage("§cNo GUI found with id '§e${args[1]}§c'.")
                return true
            }
            val target = Bukkit.getPlayer(args[2]) ?: run {
                sender.sendMessage("§cPlayer '§e${args[2]}§c' is not online.")
                return true
            }
            openGui(target, gui)
            return true
        }

        // From here on `sender` is smart-cast to Player, which is why sendHelp and notFound accept
        // a Player.
        if (sender !is Player) { sender.sendMessage("§cOnly players can use this command (except /gui forceopen)."); return true }

        // /gui open <id> — does not require robbotgui.admin
        if (args.isNotEmpty() && args[0].equals("open", ignoreCase = true)) {
            if (args.size < 2) { sender.sendMessage("§cUsage: /gui open <id>"); return true }
            val gui = guis[args[1].lowercase()] ?: return notFound(sender, args[1])
            // Access is granted by any of three routes: the GUI is public, the player holds its
            // node (directly or through a giveperm attachment), or the player is an admin.
            if (gui.isPublic || sender.hasPermission(gui.permission) || sender.hasPermission("robbotgui.admin")) {
                openGui(sender, gui)
            } else {
                sender.sendMessage("§cYou don't have permission to open this GUI.")
            }
            return true
        }

        // Every subcommand below requires robbotgui.admin.
        if (!sender.hasPermission("robbotgui.admin")) { sender.sendMessage("§cYou don't have permission to do that."); return true }
        if (args.isEmpty()) { sendHelp(sender); return true }

        when (args[0].lowercase()) {

            "create" -> {
                // /gui create <name...> <size>  — last token is always the size
                if (args.size < 3) { sender.sendMessage("§cUsage: /gui create <name> <size>  §7(name can have spaces)"); return true }
                // The last token is the size and the tokens between it and the subcommand form the
                // name. For example, "/gui create Main Shop 27" gives size 27, displayName "Main
                // Shop", id "main_shop" and permission "robbotgui.open.main_shop".
                val size = args.last().toIntOrNull()
                    ?: run { sender.sendMessage("§cLast argument must be a valid size: 9, 18, 27, 36, 45, 54"); return true }
                if (size !in setOf(9, 18, 27, 36, 45, 54)) {
                    sender.sendMessage("§cLast argument must be a valid size: 9, 18, 27, 36, 45, 54")
                    return true
                }
                val displayName = args.drop(1).dropLast(1).joinToString(" ")
                // Only spaces are replaced, so any other characters in the name go into the id and
                // the file name unchanged.
                val id = displayName.lowercase().replace(" ", "_")
                // The check is on the derived id, so "Main Shop" and "main shop" count as the same
                // GUI.
                if (guis.containsKey(id)) { sender.sendMessage("§cA GUI named '§e$displayName§c' already exists."); return true }
                val gui = Gui(id = id, title = displayName, permission = "robbotgui.open.$id", size = size)
                guis[id] = gui
                saveGui(gui)
                sender.sendMessage("§aCreated GUI §e$displayName §a($size slots). §7[id: $id]")
            }

            "delete" -> {
                if (args.size < 2) { sender.sendMessage("§cUsage: /gui delete <id>"); return true }
                val id = args[1].lowercase()
                if (!guis.containsKey(id)) return notFound(sender, id)
                // The GUI is removed from memory, from the grants and from disk. The grants file
                // is then rewritten and every online player's attachment is rebuilt, so the GUI's
                // node is no longer granted through guiPermissions.
                guis.remove(id)
                guiPermissions.remove(id)
                File(dataFolder, "guis/$id.yml").delete()
                savePermissions()
                // Remove permission attachments for this GUI from all players
                for (p in Bukkit.getOnlinePlayers()) applyPermissions(p)
                sender.sendMessage("§aDeleted GUI §e$id§a.")
            }

            "list" -> {
                if (guis.isEmpty()) { sender.sendMessage("§eNo GUIs created yet."); return true }
                sender.sendMessage("§6=== GUIs (${guis.size}) ===")
                for (g in guis.values) {
                    val pubTag = if (g.isPublic) " §a[PUBLIC]" else ""
                    // Counts only explicit giveperm grants, not players who hold the node by other
                    // means.
                    val granted = guiPermissions[g.id]?.size ?: 0
                    sender.sendMessage("§e  ${g.id} §7— §f${g.size} slots, '§e${g.title}§f'$pubTag §7($granted granted)")
                }
            }

            "edit" -> {
                if (args.size < 2) { sender.sendMessage("§cUsage: /gui edit <id>"); return true }
                val gui = guis[args[1].lowercase()] ?: return notFound(sender, args[1])
                openEditor(sender, gui)
            }

            "setpublic" -> {
                // /gui setpublic <id> <true|false>
                if (args.size < 3) { sender.sendMessage("§cUsage: /gui setpublic <id> <true|false>"); return true }
                val gui = guis[args[1].lowercase()] ?: return notFound(sender, args[1])
                // Also accepts yes/no/on/off, although tab completion offers only true and false.
                val isPublic = when (args[2].lowercase()) {
                    "true", "yes", "on"  -> true
                    "false", "no", "off" -> false
                    else -> { sender.sendMessage("§cExpected true or false."); return true }
                }
                gui.isPublic = isPublic
                saveGui(gui)
                val status = if (isPublic) "§apublic §7(anyone can open it)" else "§cprivate §7(requires permission)"
                sender.sendMessage("§e${gui.title}§a is now $status§a.")
            }

            "permission" -> {
                if (args.size < 3) { sender.sendMessage("§cUsage: /gui permission <id> <node>"); return true }
                val gui = guis[args[1].lowercase()] ?: return notFound(sender, args[1])
                // The node is stored exactly as typed. Attachments for all online players are
                // rebuilt so that players with grants move from the old node to the new one.
                gui.permission = args[2]
                saveGui(gui)
                for (p in Bukkit.getOnlinePlayers()) applyPermissions(p)
                sender.sendMessage("§aPermission node of §e${gui.id}§a set to §e${gui.permission}§a.")
            }

            "title" -> {
                if (args.size < 3) { sender.sendMessage("§cUsage: /gui title <id> <new title>"); return true }
                val gui = guis[args[1].lowercase()] ?: return notFound(sender, args[1])
                // The title is all remaining tokens joined with spaces. The id, the file name and
                // the permission node stay the same.
                gui.title = args.drop(2).joinToString(" ")
                saveGui(gui)
                sender.sendMessage("§aTitle of §e${gui.id}§a updated to §e${gui.title}§a.")
            }

            // ── Player grant / revoke ──────────────────────────────────────

            "giveperm" -> {
                if (args.size < 3) { sender.sendMessage("§cUsage: /gui giveperm <id> <player>"); return true }
                val gui = guis[args[1].lowercase()] ?: return notFound(sender, args[1])
                val targetName = args[2]
                // Allow offline players as long as they've joined before
                @Suppress("DEPRECATION")
                val target = Bukkit.getOfflinePlayerIfCached(targetName) ?: Bukkit.getOfflinePlayer(targetName)
                if (!target.hasPlayedBefore() && !target.isOnline) {
                    sender.sendMessage("§cPlayer '§e$targetName§c' has never joined this server.")
                    return true
                }
                val set = guiPermissions.getOrPut(gui.id) { mutableSetOf() }
                // Set.add returns false when the UUID is already present, so a duplicate grant is
                // reported and nothing is saved.
                if (!set.add(target.uniqueId)) {
                    sender.sendMessage("§e${target.name} §ealready has access to §e${gui.title}§e.")
                    return true
                }
                savePermissions()
                // Apply immediately to them if they're online
                Bukkit.getPlayer(target.uniqueId)?.let { applyPermissions(it) }
                sender.sendMessage("§a✔ Granted §e${target.name} §aaccess to §e${gui.title}§a.")
            }

            "removeperm" -> {
                if (args.size < 3) { sender.sendMessage("§cUsage: /gui removeperm <id> <player>"); return true }
                val gui = guis[args[1].lowercase()] ?: return notFound(sender, args[1])
                val targetName = args[2]
                @Suppress("DEPRECATION")
                val target = Bukkit.getOfflinePlayerIfCached(targetName) ?: Bukkit.getOfflinePlayer(targetName)
                // Names that were never granted, including unknown names, are simply absent from
                // the set and get the "no explicit access" reply.
                val set = guiPermissions[gui.id]
                if (set == null || !set.remove(target.uniqueId)) {
                    sender.sendMessage("§e${target.name} §edoes not have explicit access to §e${gui.title}§e.")
                    return true
                }
                // An emptied set is dropped so that the map and permissions.yml hold only GUIs
                // with at least one grant.
                if (set.isEmpty()) guiPermissions.remove(gui.id)
                savePermissions()
                Bukkit.getPlayer(target.uniqueId)?.let { applyPermissions(it) }
                sender.sendMessage("§a✔ Revoked §e${target.name}§a's access to §e${gui.title}§a.")
            }

            "listperms" -> {
                if (args.size < 2) { sender.sendMessage("§cUsage: /gui listperms <id>"); return true }
                val gui = guis[args[1].lowercase()] ?: return notFound(sender, args[1])
                val pubTag = if (gui.isPublic) " §a[PUBLIC]" else ""
                sender.sendMessage("§6Access to §e${gui.title}§6:$pubTag")
                val uuids = guiPermissions[gui.id]
                if (uuids.isNullOrEmpty()) {
                    sender.sendMessage("  §7No individual players granted.")
                } else {
                    for (uuid in uuids) {
                        // The name can be null for a UUID the server has no name for, so the raw
                        // UUID is shown instead.
                        val name = Bukkit.getOfflinePlayer(uuid).name ?: uuid.toString()
                        val online = if (Bukkit.getPlayer(uuid) != null) "§a● " else "§7○ "
                        sender.sendMessage("  $online§f$name")
                    }
                }
            }

            // ── Slot commands ──────────────────────────────────────────────

            "listcommands" -> {
                if (args.size < 3) { sender.sendMessage("§cUsage: /gui listcommands <id> <slot>"); return true }
                val gui = guis[args[1].lowercase()] ?: return notFound(sender, args[1])
                // Any integer is accepted as the slot, and one that holds no item gets the "No
                // item" reply.
                val slot = args[2].toIntOrNull() ?: run { sender.sendMessage("§cInvalid slot."); return true }
                val item = gui.items[slot]
                if (item == null) { sender.sendMessage("§eNo item in slot $slot."); return true }
                if (item.commands.isEmpty()) {
                    sender.sendMessage("§eSlot $slot has no commands.")
                } else {
                    sender.sendMessage("§6Commands for ${gui.id} slot $slot:")
                    item.commands.forEachIndexed { i, cmd -> sender.sendMessage("§e  [$i] §f$cmd") }
                }
            }

            "removecommand" -> {
                if (args.size < 4) { sender.sendMessage("§cUsage: /gui removecommand <id> <slot> <index>"); return true }
                val gui = guis[args[1].lowercase()] ?: return notFound(sender, args[1])
                val slot = args[2].toIntOrNull() ?: run { sender.sendMessage("§cInvalid slot."); return true }
                val idx = args[3].toIntOrNull() ?: run { sender.sendMessage("§cInvalid index."); return true }
                val item = gui.items[slot] ?: run { sender.sendMessage("§cNo item in slot $slot."); return true }
                // For example, with three commands the valid indices are 0 to 2, so 3 is rejected.
                if (idx !in item.commands.indices) { sender.sendMessage("§cIndex out of range (0–${item.commands.size - 1})."); return true }
                val removed = item.commands.removeAt(idx)
                saveGui(gui)
                sender.sendMessage("§aRemoved command §e$removed§a from slot $slot.")
            }

            "cancel" -> {
                // Clears only the chat-input states. An Editing state ends when the editor
                // inventory is closed.
                val state = playerStates[sender.uniqueId]
                if (state is PlayerState.AwaitingCommand || state is PlayerState.AwaitingRename) {
                    playerStates.remove(sender.uniqueId)
                    sender.sendMessage("§eCancelled input.")
                } else {
                    sender.sendMessage("§eNothing to cancel.")
                }
            }

            else -> sendHelp(sender)
        }
        return true
    }

    // ─── Tab Completion ──────────────────────────────────────────────────────

    override fun onTabComplete(
        sender: CommandSender,
        command: Command,
        alias: String,
        args: Array<out String>
    ): MutableList<String> {
        if (!command.name.equals("gui", ignoreCase = true)) return mutableListOf()
        // Non-admins get no suggestions at all, even for /gui open.
        if (!sender.hasPermission("robbotgui.admin")) return mutableListOf()

        val subcommands = listOf(
            "create", "open", "edit", "title", "permission", "setpublic",
            "list", "delete", "removecommand", "listcommands", "cancel",
            "giveperm", "removeperm", "listperms", "forceopen"
        )

        // `args` includes the token being typed, so size 1 completes the subcommand, size 2 the
        // GUI id, and so on.
        return when (args.size) {
            1 -> subcommands.filter { it.startsWith(args[0].lowercase()) }.toMutableList()
            2 -> when (args[0].lowercase()) {
                "delete", "listperms", "permission", "edit", "open", "title",
                "listcommands", "removecommand", "removeperm", "giveperm",
                "setpublic", "forceopen" ->
                    guis.keys.filter { it.startsWith(args[1].lowercase()) }.toMutableList()
                else -> mutableListOf()
            }
            3 -> when (args[0].lowercase()) {
                "listcommands", "removecommand" ->
                    (guis[args[1].lowercase()]?.items?.keys ?: return mutableListOf())
                        .map { it.toString() }
                        .filter { it.startsWith(args[2]) }
                        .toMutableList()
                "removeperm" ->
                    (guiPermissions[args[1].lowercase()] ?: return mutableListOf())
                        .mapNotNull { Bukkit.getOfflinePlayer(it).name }
                        .filter { it.startsWith(args[2], ignoreCase = true) }
                        .toMutableList()
                "setpublic" ->
                    listOf("true", "false").filter { it.startsWith(args[2].lowercase()) }.toMutableList()
                "giveperm", "forceopen" ->
                    Bukkit.getOnlinePlayers().map { it.name }
                        .filter { it.startsWith(args[2], ignoreCase = true) }.toMutableList()
                else -> mutableListOf()
            }
            4 -> when (args[0].lowercase()) {
                "removecommand" -> {
                    val gui = guis[args[1].lowercase()] ?: return mutableListOf()
                    val slot = args[2].toIntOrNull() ?: return mutableListOf()
                    (gui.items[slot] ?: return mutableListOf()).commands.indices
                        .map { it.toString() } .filter { it.startsWith(args[3]) }.toMutableList()
                }
                else -> mutableListOf()
            }
            else -> mutableListOf()
        }
    }

    // ─── GUI Logic ───────────────────────────────────────────────────────────

    private fun openGui(player: Player, gui: Gui) {
        // Each call builds a new inventory and records it in openGuiMap, which is how onClick and
        // onDrag recognize a viewer session.
        val inv = Bukkit.createInventory(null, gui.size, Component.text(gui.title))
        for ((slot, guiItem) in gui.items) inv.setItem(slot, guiItem.item)
        openGuiMap[inv] = gui.id
        player.openInventory(inv)
    }

    /**
     * The editor inventory is not put into openGuiMap. It is tracked through the Editing state
     * instead, so viewer rules such as cancelling clicks do not apply to it.
     */
    private fun openEditor(player: Player, gui: Gui) {
        val title = Component.text("✏ EDITOR › ${gui.id}", NamedTextColor.YELLOW)
        val inv = Bukkit.createInventory(null, gui.size, title)
        for ((slot, guiItem) in gui.items) inv.setItem(slot, guiItem.item)
        // Replaces any earlier state for the player, including a pending chat input.
        playerStates[player.uniqueId] = PlayerState.Editing(gui.id, inv)
        player.openInventory(inv)
        player.sendMessage("§7[Editor] §6Shift+Right-Click§e an item to bind a command. §6Shift+Left-Click§e to rename it.")
    }

    // ─── Event Handlers ──────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    fun onClick(event: InventoryClickEvent) {
        val player = event.whoClicked as? Player ?: return
        val clickedInv = event.clickedInventory ?: return

        val state = playerStates[player.uniqueId]

        // ── Editor: Shift+Right-Click → bind command ──
        if (state is PlayerState.Editing) {
            // Clicks in the player's own lower inventory fall outside this check and are left
            // alone, so items can be carried into the editor.
            if (clickedInv != state.inventory) return
            if (event.isShiftClick && event.click.isRightClick) {
                val item = event.currentItem ?: return
                if (item.type == Material.AIR) return
                // Cancelling stops the shift-click from moving the item. The clicked item is
                // stored in its slot at once, keeping that slot's existing commands, so the
                // command typed next has an item to attach to.
                event.isCancelled = true
                val gui = guis[state.guiId] ?: return
                gui.items[event.slot] = GuiItem(item.clone(), gui.items[event.slot]?.commands ?: mutableListOf())
                saveGui(gui)
                // Closing fires onClose while the state is still Editing, which rebuilds and saves
                // the GUI from the editor contents and removes the state. The new state is set
                // only afterwards; if it were set earlier, onClose would skip the save.
                player.closeInventory()
                playerStates[player.uniqueId] = PlayerState.AwaitingCommand(state.guiId, event.slot)
                player.sendMessage("§6[GUI] §eType the command to add. (§7/gui cancel§e to abort)")
                return
            }
            // ── Editor: Shift+Left-Click → rename item ──
            if (event.isShiftClick && event.click.isLeftClick) {
                val item = event.currentItem ?: return
                if (item.type == Material.AIR) return
                event.isCancelled = true
                val gui = guis[state.guiId] ?: return
                gui.items[event.slot] = GuiItem(item.clone(), gui.items[event.slot]?.commands ?: mutableListOf())
                saveGui(gui)
                player.closeInventory()
                playerStates[player.uniqueId] = PlayerState.AwaitingRename(state.guiId, event.slot)
                // Falls back to the material name with a capital first letter, for example
                // DIAMOND_SWORD becomes "Diamond_sword".
                val currentName = item.itemMeta?.displayName()
                    ?.let { PlainTextComponentSerializer.plainText().serialize(it) }
                    ?: item.type.name.lowercase().replaceFirstChar { it.uppercase() }
                player.sendMessage("§6[GUI] §eType a new display name for the item in slot ${event.slot}.")
                player.sendMessage("§7Current name: §f$currentName  §7(§e/gui cancel§e to abort, §euse & for color codes)")
                return
            }
            // Any other click in the editor, including a plain click, is not cancelled, so items
            // move normally.
            return
        }

        // ── Viewer: block all interaction, otherwise execute attached commands ──
        val guiId = openGuiMap[event.inventory] ?: return
        val gui = guis[guiId] ?: return
        event.isCancelled = true
        if (clickedInv != event.inventory) return

        // Permission is checked again on every click
        if (!gui.isPublic && !player.hasPermission(gui.permission)) {
            player.sendMessage("§cYou don't have permission to use this GUI.")
            return
        }

        val guiItem = gui.items[event.slot] ?: return
        // Commands run as the console, in list order, with every %player% replaced by the
        // clicker's name. For example, "give %player% diamond 1" becomes "give <name> diamond 1".
        for (cmd in guiItem.commands) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("%player%", player.name))
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    fun onDrag(event: InventoryDragEvent) {
        val player = event.whoClicked as? Player ?: return
        val state = playerStates[player.uniqueId]
        // Drags are allowed inside the editor and cancelled inside viewer menus.
        if (state is PlayerState.Editing) return
        if (openGuiMap.containsKey(event.inventory)) event.isCancelled = true
    }

    /**
     * AsyncChatEvent can fire off the main thread. The message is cancelled so that it is not
     * broadcast, and the steps that touch the player's inventory are deferred with runTask.
     */
    @EventHandler(priority = EventPriority.LOW)
    fun onChat(event: AsyncChatEvent) {
        val player = event.player
        val state = playerStates[player.uniqueId] ?: return
        if (state !is PlayerState.AwaitingCommand && state !is PlayerState.AwaitingRename) return
        event.isCancelled = true
        // The message is taken as plain text and stored as typed.
        val message = PlainTextComponentSerializer.plainText().serialize(event.message())

        if (state is PlayerState.AwaitingCommand) {
            // If the GUI was deleted while input was pending, the state is cleared without a
            // message.
            val gui = guis[state.guiId] ?: run { playerStates.remove(player.uniqueId); return }
            val guiItem = gui.items[state.slot] ?: run {
                player.sendMessage("§cThat slot no longer has an item — command not added.")
                playerStates.remove(player.uniqueId)
                return
            }
            guiItem.commands.add(message)
            saveGui(gui)
            playerStates.remove(player.uniqueId)
            // Reopening the editor sets a new Editing state, so the player can keep binding
            // commands.
            Bukkit.getScheduler().runTask(this) {
                player.sendMessage("§a[GUI] Command §e$message §aadded to slot ${state.slot}.")
                openEditor(player, gui)
            }
        } else if (state is PlayerState.AwaitingRename) {
            val gui = guis[state.guiId] ?: run { playerStates.remove(player.uniqueId); return }
            val existing = gui.items[state.slot] ?: run {
                player.sendMessage("§cThat slot no longer has an item.")
                playerStates.remove(player.uniqueId)
                return
            }
            // Every ampersand becomes a section sign, for example "&aShop" becomes "§aShop", and
            // that text is used as the component content.
            val coloredName = message.replace('&', '§')
            val newItem = existing.item.clone()
            val meta = newItem.itemMeta ?: run {
                player.sendMessage("§cThis item type does not support custom names.")
                playerStates.remove(player.uniqueId)
                return
            }
            meta.displayName(Component.text(coloredName))
            newItem.itemMeta = meta
            // The slot's command list is carried over to the renamed item.
            gui.items[state.slot] = GuiItem(newItem, existing.commands)
            saveGui(gui)
            playerStates.remove(player.uniqueId)
            Bukkit.getScheduler().runTask(this) {
                player.sendMessage("§a[GUI] Item in slot ${state.slot} renamed to §e$coloredName§a.")
                openEditor(player, gui)
            }
        }
    }

    @EventHandler
    fun onClose(event: InventoryCloseEvent) {
        val player = event.player as? Player ?: return
        val state = playerStates[player.uniqueId]

        // Always clean up the viewer session map regardless of state
        openGuiMap.remove(event.inventory)

        // Only do editor-save logic if this player was actually in an Editing state
        if (state !is PlayerState.Editing) return
        // Ignores the closing of any inventory other than the one this editing session opened.
        if (event.inventory != state.inventory) return

        val gui = guis[state.guiId] ?: run { playerStates.remove(player.uniqueId); return }

        // Keep each slot's existing commands while the items are rebuilt from the inventory
        val preserved = gui.items.toMap()
        gui.items.clear()
        // Only the top editor inventory is read, and its size equals gui.size.
        for (i in 0 until event.inventory.size) {
            val item = event.inventory.getItem(i)
            if (item != null && item.type != Material.AIR) {
                gui.items[i] = GuiItem(item.clone(), preserved[i]?.commands?.toMutableList() ?: mutableListOf())
            }
        }
        saveGui(gui)
        playerStates.remove(player.uniqueId)
        player.sendMessage("§a[GUI] §e${gui.title}§a saved.")
    }

    @EventHandler
    fun onJoin(event: PlayerJoinEvent) {
        applyPermissions(event.player)
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        // Any pending edit or chat input ends when the player leaves. The attachment is only
        // dropped from the map here, and onJoin builds a new one on the next login.
        playerStates.remove(event.player.uniqueId)
        // Drop our reference to the player's attachment.
        attachments.remove(event.player.uniqueId)
    }

    // ─── Persistence ─────────────────────────────────────────────────────────

    private fun saveGui(gui: Gui) {
        // Each save starts from an empty YamlConfiguration and overwrites the file, so slots that
        // have been removed disappear from disk too.
        val file = File(dataFolder, "guis/${gui.id}.yml")
        val cfg = YamlConfiguration()
        cfg.set("title", gui.title)
        cfg.set("permission", gui.permission)
        cfg.set("size", gui.size)
        cfg.set("public", gui.isPublic)
        for ((slot, guiItem) in gui.items) {
            // The ItemStack goes into the YAML through Bukkit's configuration serialization, and
            // getItemStack in loadAllGuis reads it back.
            cfg.set("items.$slot.item", guiItem.item)
            cfg.set("items.$slot.commands", guiItem.commands)
        }
        cfg.save(file)
    }

    private fun savePermissions() {
        // The whole file is rewritten from the in-memory map, and ids with no grants are already
        // absent from it.
        val cfg = YamlConfiguration()
        for ((id, uuids) in guiPermissions) {
            cfg.set(id, uuids.map { it.toString() })
        }
        cfg.save(permissionsFile)
    }

    private fun loadPermissions() {
        if (!permissionsFile.exists()) return
        val cfg = YamlConfiguration.loadConfiguration(permissionsFile)
        for (id in cfg.getKeys(false)) {
            // Strings that are not valid UUIDs are skipped, and an id whose list ends up empty is
            // not loaded.
            val uuids = cfg.getStringList(id)
                .mapNotNull { runCatching { UUID.fromString(it) }.getOrNull() }
                .toMutableSet()
            if (uuids.isNotEmpty()) guiPermissions[id] = uuids
        }
        logger.info("Loaded permission grants for ${guiPermissions.size} GUI(s).")
    }

    private fun applyPermissions(player: Player) {
        // Remove old attachment
        attachments.remove(player.uniqueId)?.remove()

        // Create a fresh one so stale grants don't linger
        val attachment = player.addAttachment(this)
        attachments[player.uniqueId] = attachment

        for ((guiId, uuids) in guiPermissions) {
            if (player.uniqueId in uuids) {
                // Grants for ids with no loaded GUI are skipped.
                val gui = guis[guiId] ?: continue
                attachment.setPermission(gui.permission, true)
            }
        }
        // Recalculates so that hasPermission checks see the new attachment straight away.
        player.recalculatePermissions()
    }

    private fun loadAllGuis() {
        val folder = File(dataFolder, "guis")
        folder.mkdirs()
        // listFiles returns null when the folder cannot be read, and then nothing is loaded. The
        // id comes from the file name, so renaming a file changes the GUI's id.
        folder.listFiles { f -> f.extension == "yml" }?.forEach { file ->
            val cfg = YamlConfiguration.loadConfiguration(file)
            val id = file.nameWithoutExtension
            val title = cfg.getString("title") ?: id
            val permission = cfg.getString("permission") ?: "robbotgui.open.$id"
            // A missing size or a size of 0 falls back to 27. A stored value is used as it stands.
            val size = cfg.getInt("size").takeIf { it > 0 } ?: 27
            val isPublic = cfg.getBoolean("public", false)
            val gui = Gui(id = id, title = title, permission = permission, size = size, isPublic = isPublic)
            cfg.getConfigurationSection("items")?.getKeys(false)?.forEach { slotStr ->
                val item = cfg.getItemStack("items.$slotStr.item") ?: return@forEach
                val cmds = cfg.getStringList("items.$slotStr.commands")
                gui.items[slotStr.toInt()] = GuiItem(item, cmds.toMutableList())
            }
            guis[id] = gui
            logger.info("Loaded GUI: $id (${gui.items.size} items, public=${gui.isPublic})")
        }
        logger.info("Loaded ${guis.size} GUI(s).")
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private fun sendHelp(player: Player) {
        // trimIndent removes the shared leading whitespace so that each help line starts at column
        // zero in chat.
        player.sendMessage("""
            §6§l=== ZenvozoGuiCreator ===
            §e/gui create §f<name> <size>              §7Create a new GUI
            §e/gui open §f<id>                         §7Open a GUI
            §e/gui edit §f<id>                         §7Open the editor
            §e/gui title §f<id> <title>                §7Set display title
            §e/gui permission §f<id> <node>            §7Change permission node
            §e/gui setpublic §f<id> <true|false>       §7Toggle public access (no perm needed)
            §e/gui list                                §7List all GUIs
            §e/gui delete §f<id>                       §7Delete a GUI
            §6— Permissions —
            §e/gui giveperm §f<id> <player>            §7Grant a player access
            §e/gui removeperm §f<id> <player>          §7Revoke a player's access
            §e/gui listperms §f<id>                    §7List who has access
            §6— NPC / Console —
            §e/gui forceopen §f<id> <player>           §7Open for any player (no perm check)
            §6— Slot Commands —
            §e/gui listcommands §f<id> <slot>           §7List slot commands
            §e/gui removecommand §f<id> <slot> <i>      §7Remove a command by index
            §e/gui cancel                              §7Cancel chat input
            §7§oEditor: Shift+Right-Click to bind command, Shift+Left-Click to rename item
        """.trimIndent())
    }

    /**
     * Returns true so that callers can write `return notFound(...)` to end onCommand and mark the
     * command as handled.
     */
    private fun notFound(sender: Player, id: String): Boolean {
        sender.sendMessage("§cNo GUI found with id '§e$id§c'.")
        return true
    }
}
