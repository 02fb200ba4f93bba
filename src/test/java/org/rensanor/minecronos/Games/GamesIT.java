/*
 * Integration tests that drive a live server process started through server.sh and client
 * processes started through node stubs/player.js, talking to each by lines on stdin and matching
 * the lines they print. One server is started on a free loopback port before all tests and stopped
 * after them, while each test joins freshly named clients that leave() destroys afterwards.
 * Peer.await consumes output in order through a per-peer cursor, so a test's ask and await calls
 * must follow the order in which answers are printed. Tests set state by writing the plug-in's
 * files directly under DIR, and check results by reading those files back or by asking a client
 * for its inventory or position.
 */
package org.rensanor.minecronos.Games;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each job of the plug-in, run in the real server started by server.sh, with player stand-ins of stubs/. */
public class GamesIT {
	/**
	 * Working directory handed to server.sh and wiped before startup; read and write build paths
	 * by plain concatenation, so the trailing slash is required.
	 */
	static final String DIR = "target/it-server/";
	/**
	 * Chosen once in startServer and passed both to the server and to every joining client.
	 */
	static int port;
	static Peer server;
	/**
	 * Clients joined during the current test; leave() empties it after each test.
	 */
	static List<Peer> players = new ArrayList<Peer>();

	/** A process whose output lines are read as they come. */
	static class Peer {
		final Process process;
		/**
		 * The reader thread appends while tests read, hence the synchronized wrapper.
		 */
		final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Set only by join, so the server Peer keeps both null.
		 */
		String name, id;
		/**
		 * Index of the next unread entry in lines; only await advances it, so a line matched once
		 * is never matched again.
		 */
		int seen;

		Peer(String... command) throws IOException {
			// Merging stderr into stdout lets the single reader thread capture all output.
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			// The thread ends when the stream closes; an IOException also ends it silently,
			// leaving lines as collected so far.
			new Thread(() -> {
				try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8))) {
					for (String line; (line = out.readLine()) != null;) lines.add(line);
				} catch (IOException e) {
				}
			}).start();
		}

		void send(String line) throws IOException {
			// Each command is newline-terminated and flushed at once, so the process receives it
			// before the caller starts awaiting an answer.
			process.getOutputStream().write((line + "\n").getBytes(UTF_8));
			process.getOutputStream().flush();
		}

		/** The next line, past those already awaited, that holds text. */
		String await(String text) throws InterruptedException {
			// Polls every 50 ms for up to 30 seconds, counted from the call and not from the last
			// line read.
			for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
				// Earlier non-matching lines are consumed too; e.g. with seen=2 and lines [a, b,
				// c, Done (x], await("Done (") returns the fourth line and leaves seen=4, so c can
				// no longer be matched.
				while (seen < lines.size()) {
					String line = lines.get(seen++);
					if (line.contains(text)) return line;
				}
			}
			// On timeout the whole output is shown, so the failure includes what the process did
			// print.
			throw new AssertionError("no \"" + text + "\" in:\n" + log());
		}

		/** Sends a line and awaits the answer that holds text. */
		String ask(String line, String text) throws Exception {
			send(line);
			return await(text);
		}

		String log() {
			// Locking the list keeps the reader thread from appending while String.join iterates
			// over it.
			synchronized (lines) {
				return String.join("\n", lines);
			}
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// Each run starts from an empty server directory, so files left by an earlier run cannot
		// affect the default-config or scoreboard assertions.
		new ProcessBuilder("rm", "-rf", DIR).start().waitFor();
		// Port 0 lets the operating system pick a free loopback port; the socket is closed before
		// the server starts, leaving that port for the server to bind.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		server = new Peer("bash", "server.sh", DIR, "" + port);
		// Blocks until server output contains "Done (", which is taken as the end of startup.
		server.await("Done (");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// The command goes to the server console; waitFor lets shutdown finish before the log is
		// searched for the disable line.
		server.send("stop");
		server.process.waitFor();
		assertTrue(server.log().contains("CronoGames disabled."));
	}

	@After
	public void leave() {
		// Ends every client of the test, so none carries over into the next one.
		for (Peer player : players) player.process.destroy();
		players.clear();
	}

	static Peer join(String name) throws Exception {
		Peer player = new Peer("node", "stubs/player.js", name, "" + port);
		players.add(player);
		player.name = name;
		// Blocks until the client reports its spawn; the second space-separated field is kept as
		// the entity id that attack targets.
		player.id = player.await("spawn ").split(" ")[1];
		return player;
	}

	static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(DIR + path).toPath()), UTF_8);
	}

	static void write(String path, String text) throws IOException {
		File file = new File(DIR + path);
		// Creates missing folders, such as scoreboard/ for a player who has no file yet.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(UTF_8));
	}

	static String scoreboard(Peer player) throws IOException {
		// Each player's scoreboard is a YAML file named after the player, holding keys such as
		// Money, Kills and Axe.
		return read("plugins/CronoGames/scoreboard/" + player.name + ".yml");
	}

	static void setScoreboard(Peer player, String text) throws IOException {
		write("plugins/CronoGames/scoreboard/" + player.name + ".yml", text);
	}

	/** The killer, made strong, hits a new player brought beside it until that one dies. */
	static void kill(Peer killer, String victimName) throws Exception {
		Peer victim = join(victimName);
		// Moving the victim onto the killer puts it within reach of attack.
		server.ask("tp " + victimName + " " + killer.name, "Teleported " + victimName);
		server.ask("effect " + killer.name + " 5 60 100", "to " + killer.name);
		// At most 40 attacks, half a second apart, stopping early once the victim's log shows the
		// death; the final await still fails after 30 s if that message never came.
		for (int i = 0; i < 40 && !victim.log().contains(" was slain by "); i++) {
			killer.send("attack " + victim.id);
			Thread.sleep(500);
		}
		victim.await(victimName + " was slain by " + killer.name);
	}

	static String shop(Peer player, int slot, String answer) throws Exception {
		// The shop window is opened first so that the click lands in it.
		player.ask("/kitshop", "window \"KitPVP Shop\"");
		return player.ask("click " + slot, answer);
	}

	@Test
	public void enablesAndWritesTheDefaultConfig() throws Exception {
		assertTrue(server.log().contains("Enabling CronoGames 2.1"));
		assertTrue(server.log().contains("KitPVP enabled! :D"));
		// The default config.yml must be written on enable and contain the Archer entry.
		assertTrue(read("plugins/CronoGames/config.yml").contains("Archer"));
	}

	@Test
	public void saveInventoryWritesTheInventoryFile() throws Exception {
		Peer p = join("Saver");
		server.ask("give Saver diamond 3", "to Saver");
		p.ask("/saveInventory x30lyz405yml", "Your Inventory has been saved.");
		assertTrue(read("plugins/CronoGames/Inventories/Saver.yml").contains("type: DIAMOND"));
	}

	@Test
	public void getInventoryRestoresItemsArmourAndEffects() throws Exception {
		Peer p = join("Getter");
		server.ask("give Getter diamond 3", "to Getter");
		server.ask("replaceitem entity Getter slot.armor.head iron_helmet", "Replaced slot 103");
		server.ask("effect Getter 1 600 1", "to Getter");
		p.ask("/saveInventory x30lyz405yml", "Your Inventory has been saved.");
		server.ask("clear Getter", "Cleared the inventory of Getter");
		server.ask("effect Getter clear", "from Getter");
		// getInventory gets no awaited answer, so the /kitmoney round trip that follows shows the
		// server has handled it before inv is read.
		p.send("/getInventory xy000bal5aa8");
		p.ask("/kitmoney", "KitPVP Money");
		String inv = p.ask("inv", "inv ");
		assertTrue(inv, inv.contains(":diamond x3") && inv.contains("5:iron_helmet") && inv.contains("\"id\":1,"));
	}

	@Test
	public void inventoryCommandsWithoutOrWithAWrongCodeAreRefused() throws Exception {
		Peer p = join("Nocode");
		// A missing argument is refused with a different message from a wrong code.
		p.ask("/saveInventory", "Non hai i permessi!");
		p.ask("/saveInventory abc", "You don't have permission!");
		p.ask("/getInventory", "You don't have permission!");
		p.ask("/getInventory abc", "You don't have permission!");
	}

	@Test
	public void leavingKitPVPRestoresTheSavedInventory() throws Exception {
		Peer p = join("Leaver");
		p.ask("/warp nether", "Inventory Reloaded.");
		p.ask("/kitsel", "overworld");
		server.ask("give Leaver diamond 3", "to Leaver");
		p.ask("/saveInventory x30lyz405yml", "Your Inventory has been saved.");
		server.ask("clear Leaver", "Cleared the inventory of Leaver");
		server.ask("give Leaver dirt 5", "to Leaver");
		// Going back to the nether restores the saved inventory, replacing the dirt given after
		// the save.
		p.ask("/warp nether", "Inventory Reloaded.");
		String inv = p.ask("inv", "inv ");
		assertTrue(inv, inv.contains(":diamond x3") && !inv.contains("dirt"));
	}

	@Test
	public void kitshopOpensTheShop() throws Exception {
		String window = join("Shopper").ask("/kitshop", "window \"KitPVP Shop\"");
		assertTrue(window, window.contains("0:diamond_sword") && window.contains("1:golden_axe"));
	}

	@Test
	public void buyingTheSwordInKitPVP() throws Exception {
		Peer p = join("Swordbuyer");
		// 620 before and 120 after the purchase means the sword costs 500.
		setScoreboard(p, "Money: 620\n");
		shop(p, 0, "Item Acquistato!");
		assertTrue(p.ask("inv", "inv ").contains("Incredible§d§l Sword [{\"lvl\":5,\"name\":\"sharpness\"}"));
		assertTrue(scoreboard(p).contains("Money: 120"));
	}

	@Test
	public void theAxeBoughtOutsideKitPVPComesOnEntering() throws Exception {
		Peer p = join("Axebuyer");
		setScoreboard(p, "Money: 900\n");
		p.ask("/warp nether", "the_nether");
		shop(p, 1, "Appena entrerai in KitPVP lo riceverai immediatamente!");
		// 900 - 150 gives the axe a price of 750; bought outside KitPVP it is only recorded as
		// enabled, delivered on entry, and then the flag is removed.
		assertTrue(scoreboard(p).contains("Money: 150") && scoreboard(p).contains("Axe: enabled"));
		p.ask("/kitsel", "overworld");
		p.ask("/kitmoney", "KitPVP Money");
		assertTrue(p.ask("inv", "inv ").contains("golden_axe x1 §e§lIncredible§d§l Axe [{\"lvl\":8,\"name\":\"sharpness\"}"));
		assertFalse(scoreboard(p).contains("Axe"));
	}

	@Test
	public void theShopRefusesTooLittleMoneyAndChargesNothingForTheSwordOutsideKitPVP() throws Exception {
		Peer p = join("Poorbuyer");
		// 499 is one below the sword's 500, and 749 one below the axe's 750, so both refusals are
		// tested at the boundary.
		setScoreboard(p, "Money: 499\n");
		shop(p, 0, "Non hai abbastanza Monete KitPVP!");
		setScoreboard(p, "Money: 749\n");
		shop(p, 1, "Non hai abbastanza Monete KitPVP!");
		setScoreboard(p, "Money: 600\n");
		p.ask("/warp nether", "the_nether");
		p.ask("/kitshop", "window \"KitPVP Shop\"");
		// Clicking the sword slot from the nether must leave the money at 600 and give no
		// sharpened item.
		p.send("click 0");
		p.ask("/kitmoney", "KitPVP Money: 600");
		assertFalse(p.ask("inv", "inv ").contains("sharpness"));
	}

	@Test
	public void theShopSellsOnlyItsOwnItemsAndLetsNoneBeTaken() throws Exception {
		Peer p = join("Taker");
		server.ask("give Taker diamond_sword", "to Taker");
		setScoreboard(p, "Money: 600\n");
		p.ask("/kitshop", "window \"KitPVP Shop\"");
		// Clicks on slots 36 and 37, outside the shop's items, must neither sell nor charge
		// anything.
		p.send("click 36");
		p.ask("click 1", "Non hai abbastanza Monete KitPVP!");
		p.send("click 37");
		p.ask("/kitmoney", "KitPVP Money: 600");
		// "Could not clear" confirms that no golden axe reached the inventory.
		server.ask("clear Taker golden_axe", "Could not clear");
	}

	@Test
	public void kitmoneyTellsTheMoney() throws Exception {
		Peer p = join("Moneyman");
		// A player without a scoreboard file reads as 0.
		p.ask("/kitmoney", "KitPVP Money: 0");
		setScoreboard(p, "Money: 42\n");
		p.ask("/kitmoney", "KitPVP Money: 42");
	}

	@Test
	public void killsInKitPVPGiveFiveMoneyFirstThenTwo() throws Exception {
		Peer killer = join("Killer");
		kill(killer, "Victim1");
		killer.await("Il player Killer è arrivato a 1 Kills nel KitPVP!");
		// equals, not contains, pins the whole file: the first kill gives 5 money, and the second
		// adds 2 for a total of 7.
		assertTrue(scoreboard(killer), scoreboard(killer).equals("Money: 5\nKills: 1\n"));
		kill(killer, "Victim2");
		killer.await("Il player Killer è arrivato a 2 Kills nel KitPVP!");
		assertTrue(scoreboard(killer), scoreboard(killer).equals("Money: 7\nKills: 2\n"));
	}

	@Test
	public void killMilestonesPromoteThroughThePermissionsPlugin() throws Exception {
		Peer killer = join("Champion");
		// Starting at 199 makes the next kill the 200th, which gives the Master rank; starting at
		// 499 later makes the 500th, which gives Supreme.
		setScoreboard(killer, "Kills: 199\n");
		kill(killer, "Victim3");
		killer.await("Il player Champion è diventato un MAESTRO DEL KITPVP!");
		// The promotion shows up as the prefix and permission entries that the pex command writes
		// to this config.
		String users = read("plugins/StandIns/config.yml");
		assertTrue(users, users.contains("&8[&9&lMaster&8]") && users.contains("cronogames.master"));
		setScoreboard(killer, "Kills: 499\n");
		kill(killer, "Victim4");
		killer.await("Congratulazioni Champion! Sei arrivato a 500 Kills!");
		killer.await("Il player Champion è diventato un SUPREMO DEL KITPVP!");
		users = read("plugins/StandIns/config.yml");
		assertTrue(users, users.contains("&8[&a&lSupreme&8]") && users.contains("cronogames.supreme"));
	}

	@Test
	public void aKillOutsideKitPVPCountsNothing() throws Exception {
		Peer killer = join("Netherkiller");
		setScoreboard(killer, "Money: 10\n");
		killer.ask("/warp nether", "the_nether");
		kill(killer, "Victim5");
		// The file must be left exactly as written, with no Kills key and no extra money.
		assertTrue(scoreboard(killer).equals("Money: 10\n"));
	}

	@Test
	public void killsTellsEveryonesOrOnePlayersKills() throws Exception {
		Peer p = join("Counter");
		setScoreboard(p, "Kills: 7\n");
		p.ask("/kills", "Counter: 7");
		p.ask("/kills Counter", "Counter: 7");
		// An unknown name gets the same reply as a player with zero kills.
		p.ask("/kills Nobody", "Il player specificato non esiste oppure ha 0 Kills.");
	}

	@Test
	public void fmsgBroadcastsForOperatorsOnly() throws Exception {
		Peer p = join("Herald");
		// Sent before op; the log is checked only after a later round trip, so a broadcast of it
		// would already have arrived.
		p.send("/fmsg cittadino Herald segreto");
		p.ask("/kitmoney", "KitPVP Money");
		server.ask("op Herald", "Opped Herald");
		p.ask("/fmsg cittadino Herald ciao a tutti", "Wilderness [Cittadino]Herald >> ciao a tutti");
		assertFalse(p.log().contains("segreto"));
	}

	@Test
	public void gamesreloadForOperatorsOnly() throws Exception {
		Peer p = join("Reloader");
		p.send("/gamesreload");
		p.ask("/kitmoney", "KitPVP Money");
		assertFalse(p.log().contains("Reload Successful."));
		server.ask("op Reloader", "Opped Reloader");
		p.ask("/gamesreload", "Reload Successful.");
	}

	@Test
	public void kitpvpTakesToTheConfiguredPointOrTheWarp() throws Exception {
		Peer p = join("Warrior");
		// Replaces the config with two kit points, which take effect after /gamesreload.
		write("plugins/CronoGames/config.yml", "KitPVP:\n  Archer: {x: 3, y: 4, z: 5}\n  Knight: {x: -3, y: 4, z: -5}\n");
		server.ask("op Warrior", "Opped Warrior");
		p.ask("/gamesreload", "Reload Successful.");
		// The first code must lead to (3, 4, 5) and the second to (-3, 4, -5), as the pos answers
		// below check.
		p.send("/kitpvp 0000x0000");
		p.ask("/kitmoney", "KitPVP Money");
		p.ask("pos", "pos overworld (3, 4, 5)");
		p.send("/kitpvp 0000x0001");
		p.ask("/kitmoney", "KitPVP Money");
		p.ask("pos", "pos overworld (-3, 4, -5)");
		p.ask("/warp nether", "the_nether");
		// Without an argument, /kitpvp from the nether falls back to a warp that lands in the
		// overworld.
		p.ask("/kitpvp", "overworld");
	}

	@Test
	public void kitselTakesToKitPVP() throws Exception {
		Peer p = join("Selector");
		p.ask("/warp nether", "the_nether");
		p.ask("/kitsel", "overworld");
	}
}
