/*
 * Drives the plug-in end to end by typing lines (join, op, chat, put, click, close, tab, or a bare
 * console command) into a StandinServer, then checks the printed output and the YAML files in the
 * plug-in's data folder. setUp gives every test a fresh temporary folder. In that folder Steve is
 * an operator, Alex is a plain player, and a 9-slot GUI titled Shop exists under the id shop. run
 * clears the captured output first, so each call returns only what its own lines printed, after
 * any tasks they scheduled have run.
 */
package me.zenvozo.robbotguicreator

import java.io.File
import org.bukkit.Material
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandinServer

/** Each job typed as a person would, into the stand-in server that loads the plug-in from plugin.yml. */
class RobbotguicreatorTest {
    /**
     * JUnit gives each test a new empty folder, so usercache.txt and the GUI files never carry
     * over between tests; only the restart test starts a second server in the same folder.
     */
    @TempDir lateinit var folder: File
    /**
     * Every printed line, as '[name] message', plug-in log lines included.
     */
    private val out = mutableListOf<String>()
    private lateinit var server: StandinServer
    /**
     * The server gives the plug-in plugins/ plus the name from plugin.yml as its folder;
     * guis/<id>.yml and permissions.yml are read from here.
     */
    private val data get() = File(folder, "plugins/ZenvozoGuiCreator")

    /**
     * Starting also makes this server the Bukkit host, so a restarted server takes over every
     * static Bukkit call from the old one.
     */
    private fun start() = StandinServer(folder) { out += it }.apply { start() }

    private fun run(vararg lines: String): List<String> {
        out.clear()
        lines.forEach(server::handle)
        // A copy, so a later run clearing out does not empty a list a test still holds.
        return out.toList()
    }

    /**
     * Each expected text only has to occur inside some line, in any order: "GUIs (1)" matches a
     * longer header line.
     */
    private fun assertSaid(lines: List<String>, vararg expected: String) =
        expected.forEach { text -> assertTrue(lines.any { text in it }, "'$text' not in:\n" + lines.joinToString("\n")) }

    @BeforeEach
    fun setUp() {
        server = start()
        // op only adds Steve's name to the ops set, and hasPermission reads that set on each call,
        // so joining before op is fine; Alex is never op.
        run("join Steve", "op Steve", "join Alex", "chat Steve /gui create Shop 9")
    }

    /** Slot 0: a diamond named "§bDiamonds" with two commands; slot 4: stone. */
    private fun fillShop() = run(
        "chat Steve /gui edit shop", "put Steve 0 DIAMOND", "put Steve 4 STONE",
        "click Steve 0 SHIFT_RIGHT", "chat Steve give %player% diamond",
        "click Steve 0 SHIFT_RIGHT", "chat Steve say hi %player%",
        "click Steve 0 SHIFT_LEFT", "chat Steve &bDiamonds", "close Steve")

    /**
     * 20 is not a valid size and x is no number, so both give the size error; the third create
     * fails only on the existing name.
     */
    @Test
    fun `create checks the size and the name, and list shows the GUIs`() {
        val lines = run("chat Steve /gui create Big Shop 20", "chat Steve /gui create Big Shop x",
            "chat Steve /gui create Shop 27", "chat Steve /gui list")
        assertEquals(2, lines.count { "Last argument must be a valid size" in it })
        assertSaid(lines, "A GUI named '§eShop§c' already exists.", "GUIs (1)", "shop §7— §f9 slots, '§eShop§f'")
        assertTrue(File(data, "guis/shop.yml").readText().contains("size: 9"))
    }

    @Test
    fun `title, permission and setpublic change the GUI and its file`() {
        // The grant is made before the node changes to shop.vip, yet Alex still opens afterwards.
        run("chat Steve /gui giveperm shop Alex")
        val lines = run("chat Steve /gui title shop Grand Shop", "chat Steve /gui permission shop shop.vip", "chat Alex /gui open shop",
            "chat Steve /gui setpublic shop maybe", "chat Steve /gui setpublic shop on", "chat Steve /gui title nope X")
        // maybe is rejected, while on is accepted and makes the GUI public.
        assertSaid(lines, "[Alex] opens 'Grand Shop'", "Expected true or false.", "is now §apublic", "No GUI found with id '§enope§c'.")
        val file = File(data, "guis/shop.yml").readText()
        assertSaid(file.lines(), "title: Grand Shop", "permission: shop.vip", "public: true")
    }

    @Test
    fun `delete removes the GUI, its file and its grants`() {
        run("chat Steve /gui giveperm shop Alex")
        assertSaid(run("chat Steve /gui delete shop", "chat Steve /gui list"), "Deleted GUI §eshop", "No GUIs created yet.")
        assertFalse(File(data, "guis/shop.yml").exists())
        // The grant to Alex was written to permissions.yml; deleting the GUI must remove it there
        // too.
        assertFalse(File(data, "permissions.yml").readText().contains("shop"))
    }

    @Test
    fun `the editor keeps placed items, drops taken ones and keeps each slot's commands on close`() {
        fillShop()
        // The reopened editor lists what was saved before (named diamond in 0, stone in 4); then
        // an apple goes into 8, a plain left click takes the stone, and the close saves.
        val lines = run("chat Steve /gui edit shop", "put Steve 8 APPLE", "click Steve 4 LEFT", "close Steve")
        assertSaid(lines, "0=DIAMOND '§bDiamonds'", "4=STONE", "§eShop§a saved.")
        val file = File(data, "guis/shop.yml").readText()
        // Slot 0's commands survive a save that happens in a later editor session.
        assertTrue("APPLE" in file && "STONE" !in file && "give %player% diamond" in file, file)
    }

    @Test
    fun `binding a command takes the next chat line and reopens the editor`() {
        val lines = run("chat Steve /gui edit shop", "put Steve 0 DIAMOND", "click Steve 0 SHIFT_RIGHT",
            "chat Steve give %player% diamond")
        assertSaid(lines, "Type the command to add.", "Command §egive %player% diamond §aadded to slot 0.")
        // The reopening must be the third line from the end of this run; any extra line printed
        // after it moves it and fails here.
        assertEquals("[Steve] opens '✏ EDITOR › shop' (9 slots)", lines[lines.size - 3])
        // The awaited line is consumed, not broadcast as '<Steve> ...'.
        assertFalse(lines.any { "<Steve>" in it }, "the typed command is not chat")
    }

    @Test
    fun `renaming takes the next chat line with colour codes`() {
        val lines = run("chat Steve /gui edit shop", "put Steve 0 DIAMOND", "click Steve 0 SHIFT_LEFT", "chat Steve &bDiamonds")
        // An unnamed item shows its default name; & in the typed name becomes §.
        assertSaid(lines, "Current name: §fDiamond", "renamed to §e§bDiamonds", "0=DIAMOND '§bDiamonds'")
    }

    @Test
    fun `cancel ends the awaited input`() {
        // The first cancel has nothing pending. The second ends the command prompt, so hello is
        // plain chat that Alex sees.
        val lines = run("chat Steve /gui cancel", "chat Steve /gui edit shop", "put Steve 0 DIAMOND",
            "click Steve 0 SHIFT_RIGHT", "chat Steve /gui cancel", "chat Steve hello")
        assertSaid(lines, "Nothing to cancel.", "Cancelled input.", "[Alex] <Steve> hello")
        assertSaid(run("chat Steve /gui listcommands shop 0"), "Slot 0 has no commands.")
    }

    @Test
    fun `listcommands and removecommand by index`() {
        fillShop()
        // Slot 0 now holds three commands (give, say hi, say bye), so valid indexes are 0 to 2.
        run("chat Steve /gui edit shop", "click Steve 0 SHIFT_RIGHT", "chat Steve say bye", "close Steve")
        assertSaid(run("chat Steve /gui removecommand shop 0 5"), "Index out of range (0–2).")
        // Removing index 1 drops say hi and shifts say bye down to 1; slot 3 is empty.
        val lines = run("chat Steve /gui removecommand shop 0 1", "chat Steve /gui listcommands shop 0", "chat Steve /gui listcommands shop 3")
        assertSaid(lines, "Removed command §esay hi %player%", "[0] §fgive %player% diamond", "[1] §fsay bye", "No item in slot 3.")
        assertFalse(File(data, "guis/shop.yml").readText().contains("say hi"))
    }

    @Test
    fun `open needs a public GUI, its permission node or admin`() {
        // The GUI is not public and Alex has no grant; Steve opens it as op.
        assertSaid(run("chat Alex /gui open shop"), "You don't have permission to open this GUI.")
        assertSaid(run("chat Steve /gui open shop"), "[Steve] opens 'Shop' (9 slots)")
        assertSaid(run("chat Steve /gui setpublic shop true", "chat Alex /gui open shop"), "[Alex] opens 'Shop'")
        // Alex is refused create, and no file for mine is written.
        assertSaid(run("chat Alex /gui create Mine 9", "chat Alex /gui list"), "You don't have permission to do that.")
        assertFalse(File(data, "guis/mine.yml").exists())
    }

    @Test
    fun `a viewer click runs the slot's commands as the console and moves nothing`() {
        fillShop()
        // Alex's click runs slot 0's commands as the console, with %player% replaced by Alex. Only
        // the plug-in's own commands are known, so they print Unknown command. The put into slot 1
        // is refused.
        val lines = run("chat Steve /gui setpublic shop true", "chat Alex /gui open shop", "click Alex 0 LEFT", "put Alex 1 DIRT")
        assertSaid(lines, "[Console] Unknown command: give Alex diamond", "[Console] Unknown command: say hi Alex")
        val viewer = server.openInventory("Alex")!!
        assertEquals(Material.DIAMOND, viewer.getItem(0)?.type)
        assertNull(viewer.getItem(1))
    }

    @Test
    fun `forceopen needs admin or the console, which is refused the rest, and clicks still need permission`() {
        fillShop()
        // The whole output is compared: one refusal line and nothing else.
        assertEquals(listOf("[Alex] §cYou don't have permission to do that."), run("chat Alex /gui forceopen shop Alex"))
        // The first three lines are typed at the console: it may force-open for Alex, Bob is
        // offline, and list is refused to non-players. Alex then clicks without grant or public
        // access.
        val lines = run("gui forceopen shop Alex", "gui forceopen shop Bob", "gui list", "click Alex 0 LEFT")
        assertSaid(lines, "[Alex] opens 'Shop' (9 slots)", "Player '§eBob§c' is not online.",
            "[Console] §cOnly players can use this command", "[Alex] §cYou don't have permission to use this GUI.")
        assertFalse(lines.any { "Unknown command: give" in it })
    }

    @Test
    fun `giveperm, listperms and removeperm grant and revoke access at once`() {
        // A name that never joined cannot be granted.
        assertSaid(run("chat Steve /gui giveperm shop Nobody"), "Player '§eNobody§c' has never joined this server.")
        var lines = run("chat Steve /gui giveperm shop Alex", "chat Alex /gui open shop", "chat Steve /gui listperms shop")
        assertSaid(lines, "Granted §eAlex", "[Alex] opens 'Shop'", "§a● §fAlex")
        // Once Alex quits, listperms marks the grant with the offline symbol. Removal works while
        // Alex is away, so Alex is refused after rejoining. A second removeperm reports no
        // explicit access.
        lines = run("quit Alex", "chat Steve /gui listperms shop", "chat Steve /gui removeperm shop Alex", "join Alex",
            "chat Alex /gui open shop", "chat Steve /gui removeperm shop Alex")
        assertSaid(lines, "§7○ §fAlex", "Revoked §eAlex", "You don't have permission to open this GUI.",
            "Alex §edoes not have explicit access")
    }

    @Test
    fun `tab completion suggests subcommands, ids, slots and players to admins only`() {
        fillShop()
        // A trailing space leaves an empty last word, so every id or filled slot (0 and 4) is
        // suggested; Alex, not op, gets nothing.
        val lines = run("tab Steve /gui li", "tab Steve /gui edit ", "tab Steve /gui listcommands shop ",
            "tab Steve /gui forceopen shop A", "tab Alex /gui ")
        assertEquals(listOf("[Steve] suggestions: list, listcommands, listperms", "[Steve] suggestions: shop",
            "[Steve] suggestions: 0, 4", "[Steve] suggestions: Alex", "[Alex] suggestions: "), lines)
    }

    @Test
    fun `gui alone prints the help`() {
        assertSaid(run("chat Steve /gui"), "=== ZenvozoGuiCreator ===", "/gui removecommand §f<id> <slot> <i>")
    }

    @Test
    fun `GUIs, items, names, commands and grants come back after a restart`() {
        fillShop()
        run("chat Steve /gui giveperm shop Alex")
        // stop calls onDisable, and the new server reads the same folder. Ops live only in memory,
        // so Steve is made op again. Alex joins before Steve, so the grant must come back from
        // disk.
        server.stop()
        server = start()
        val lines = run("join Alex", "chat Alex /gui open shop", "join Steve", "op Steve", "chat Steve /gui listcommands shop 0")
        assertSaid(lines, "[Alex] opens 'Shop'", "0=DIAMOND '§bDiamonds'",
            "4=STONE", "[0] §fgive %player% diamond", "[1] §fsay hi %player%")
    }
}
