/*
 * Runs a KitPVP minigame plugin. On enable it registers itself and the Inventories, Signs and Shop
 * listeners and writes out the config. It then serves player-only commands and counts kills.
 * Per-player YAML files under plugins/CronoGames link the parts: saveInventory and getInventory
 * store and restore a player's inventory through Inventories in Inventories/<name>.yml, while
 * onKill writes Money and Kills to scoreboard/<name>.yml, which kitmoney and kills read back. Kill
 * milestones at 200 and 500 run console pex commands that grant a chat prefix and a permission
 * node.
 */
package org.rensanor.minecronos.Games;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.Potion;
import org.bukkit.potion.PotionType;

public class Games extends JavaPlugin implements Listener{
	/**
	 * One shared inventory held by the plugin instance, so every player opening kitshop sees the
	 * same object, which is cleared and refilled on each call.
	 */
	Inventory shop = Bukkit.createInventory(null, 9, "KitPVP Shop");
	/**
	 * Kit icons are built once at construction through ItemWithLore, each with a colored display
	 * name and a single lore line.
	 */
	ItemStack Cavaliere = ItemWithLore(new ItemStack(Material.IRON_SWORD, 1), "§bKnight's Sword", "§cChoose the Knight!");
	ItemStack Arciere = ItemWithLore(new ItemStack(Material.BOW, 1), "§7Archer's Bow", "§cChoose the Archer!");
	ItemStack Elmo = new ItemStack(Material.IRON_HELMET);
	ItemStack Corazza = new ItemStack(Material.IRON_CHESTPLATE);
	ItemStack Pantaloni = new ItemStack(Material.IRON_LEGGINGS);
	ItemStack Scarpe = new ItemStack(Material.IRON_BOOTS);
	ItemStack Freccie = new ItemStack(Material.ARROW, 96);
	ItemStack Spada = new ItemStack(Material.GOLD_SWORD);
	ItemStack Cibo = new ItemStack(Material.PORK, 7);
	ItemStack Zuppa = new ItemStack(Material.MUSHROOM_SOUP, 5);
	ItemStack Zuppa2 = new ItemStack(Material.MUSHROOM_SOUP, 7);
	ItemStack Tank = ItemWithLore(new ItemStack(Material.DIAMOND_CHESTPLATE, 1), "§bGuardian's Robe", "§cChoose the Guardian!");
	ItemStack Menu = ItemWithLore(new ItemStack(Material.WATCH), "§6Kit Selector", "§cKitPVP Selector");
	ItemStack Ninja = ItemWithLore(new ItemStack(Material.STONE_HOE, 1), "§fNinja's Hazard", "§cChoose the Ninja!");
	ItemStack VipInferno = ItemWithLore(new ItemStack(Material.FIRE, 1), "§4§lInfernal Fire", "§c[Vip] Choose Inferno!");
	ItemStack VipPoseidon = ItemWithLore(new ItemStack(Material.WATER, 1), "§b§lProphecy Water", "§c[Vip] Choose Poseidon!");
	ItemStack Maestro = ItemWithLore(new ItemStack(Material.DIAMOND_AXE, 1), "§9§lAscia Maestosa", "§cChoose the Master!");
	ItemStack MCorazza = new ItemStack(Material.DIAMOND_CHESTPLATE);
	ItemStack MElmo = new ItemStack(Material.DIAMOND_HELMET);
	ItemStack MPantaloni = new ItemStack(Material.DIAMOND_LEGGINGS);
	ItemStack MScarpe = new ItemStack(Material.DIAMOND_BOOTS);
	ItemStack Supreme = ItemWithLore(new ItemStack(Material.DIAMOND_SWORD, 1), "§a§lSpada Suprema", "§cChoose the Supreme");
	/**
	 * Potion levels are the tiers given to the Potion constructor; the stacks below are made from
	 * them with an amount of one.
	 */
	Potion pot = new Potion(PotionType.POISON, 2);
	Potion pot1 = new Potion(PotionType.STRENGTH, 1);
	Potion pot2 = new Potion(PotionType.SPEED, 1);
	Potion pot3 = new Potion(PotionType.INVISIBILITY, 1);
	Potion pot4 = new Potion(PotionType.REGEN, 2);
	ItemStack veleno = ItemWithLore(pot.toItemStack(1), "§dMage's Potion", "§cChoose the Magician!");
	ItemStack forza = pot1.toItemStack(1);
	ItemStack velocita = pot2.toItemStack(1);
	ItemStack invisibilita = pot3.toItemStack(1);
	ItemStack rigen = pot4.toItemStack(1);
	/**
	 * Resolved once when the class is initialised; if the KitPVP world is not loaded at that
	 * moment, Bukkit returns null and this field keeps it.
	 */
	public static World KitPVP = Bukkit.getWorld("KitPVP");
	public static Inventory kitSelect = Bukkit.createInventory(null, 9, "Kit Selector");
	/**
	 * Used only in onEnable to choose how the config is written; the path is relative to the
	 * server's working directory.
	 */
	File Config = new File("plugins/CronoGames/config.yml");
	public void onEnable(){
		getLogger().info("Enabling CronoGames 2.1");
		getLogger().info("KitPVP enabled! :D");
		//RegisterListeners
		PluginManager pm = getServer().getPluginManager();
		pm.registerEvents(this, this);
		pm.registerEvents(new Inventories(), this);
		pm.registerEvents(new Signs(), this);
		pm.registerEvents(new Shop(), this);
		// With no config file the bundled default is copied out; otherwise the loaded config is
		// written back to disk.
		if(!Config.exists()){
			saveDefaultConfig();
		}else{
			saveConfig();
		}
	}
	public void onDisable(){
		getLogger().info("CronoGames disabled.");
		saveConfig();
	}
	/**
	 * Each command name is tested in turn rather than with else-if, and every path returns false,
	 * which Bukkit treats as a failed command and answers with the usage text from plugin.yml.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		// Non-player senders are rejected because every branch needs a player's inventory, name or
		// location.
		if(!(sender instanceof Player)) return false;
		Player p = (Player) sender;
		if(cmd.getName().equalsIgnoreCase("saveInventory")){
			// The file is created before the argument check, and an existing file is left as it
			// is; the Inventories folder must already exist or createNewFile throws and only a
			// stack trace is printed.
			File playerFile = new File("plugins/CronoGames/Inventories/" + p.getName() + ".yml");
			try {
				playerFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(args.length == 0){
				p.sendMessage(ChatColor.DARK_RED + "Non hai i permessi!");
			}else if(args[0].equals("x30lyz405yml")){
				p.sendMessage(ChatColor.GREEN + "[CronoGames] Your Inventory has been saved.");
				//Saving the Inventory :3
				Inventories.InventorySave(p.getInventory(), playerFile, true);
			}else{
				p.sendMessage(ChatColor.DARK_RED + "You don't have permission!");
			}
		}
		if(cmd.getName().equalsIgnoreCase("getInventory")){
			if(args.length == 0){
				p.sendMessage(ChatColor.DARK_RED + "You don't have permission!");
			}else if(args[0].equals("xy000bal5aa8")){
				File playerFile = new File("plugins/CronoGames/Inventories/" + p.getName() + ".yml");
				Inventories.InventoryGet(playerFile);
				Inventories.getArmorContents(playerFile);
				Inventories.getPotionEffects(playerFile);
				PlayerInventory pi = p.getInventory();
				// Armor is set before the main contents, and the stored potion effects are added
				// on top of any the player already has.
				pi.setArmorContents(Inventories.getArmorContents(playerFile));
				pi.setContents(Inventories.InventoryGet(playerFile));
				p.addPotionEffects(Inventories.getPotionEffects(playerFile));
			}else{
				p.sendMessage(ChatColor.DARK_RED + "You don't have permission!");
			}
		}
		if(cmd.getName().equalsIgnoreCase("kitshop")){
			// Cleared first so repeated calls do not stack duplicate offers in the shared shop.
			shop.clear();
			shop.addItem(ItemWithLore(new ItemStack(Material.DIAMOND_SWORD, 1), "§e§lIncredible§d§l Sword", "§e500 KitPVP Money"),
					ItemWithLore(new ItemStack(Material.GOLD_AXE, 1), "§b§lIncredible§c§l Axe", "§e750 KitPVP Money"));
			p.openInventory(shop);
		}
		if(cmd.getName().equalsIgnoreCase("kitmoney")){
			File Money = new File("plugins/CronoGames/scoreboard/" + p.getName() + ".yml");
			FileConfiguration Check = YamlConfiguration.loadConfiguration(Money);
			// A missing file loads as an empty configuration, so a player who has never scored
			// sees 0.
			if(Check.contains("Money")){
				p.sendMessage(ChatColor.GREEN + "KitPVP Money: " + ChatColor.RED + Check.getInt("Money"));
			}else{
				p.sendMessage(ChatColor.GREEN + "KitPVP Money: " + ChatColor.RED + "0");
			}
		}
		if(cmd.getName().equalsIgnoreCase("fmsg")){
			// Only operators may use it, and at least a rank and a name are required; words from
			// the third argument on form the message.
			if(!p.isOp() || args.length < 2) return false;
			// The literal cittadino in the rank is expanded to a tag written with & codes, which
			// translateAlternateColorCodes turns into colors below.
			String rank = args[0].replaceAll("cittadino", "&8&l[&3&l&oCittadino&8&l]");
			String name = args[1];
	        StringBuilder sb = new StringBuilder();
	     
	        // Each word gets a trailing space, so the arguments "hi" and "there" become "hi there
	        // ", and with no message words msg is empty.
	        for (int i = 2; i < args.length; ++i) {
	            sb.append(args[i]).append(" ");
	        }
	        String msg = sb.toString();

			Bukkit.broadcastMessage("§2Wilderness " + ChatColor.translateAlternateColorCodes('&', rank) + ChatColor.translateAlternateColorCodes('&', name) + " " + ChatColor.RED + ">> " + ChatColor.WHITE + ChatColor.translateAlternateColorCodes('&', msg));
		}
		// Non-operators get no reply from this branch.
		if(cmd.getName().equalsIgnoreCase("gamesreload") && p.isOp()){
			this.reloadConfig();
			p.sendMessage(ChatColor.GREEN + "Reload Successful.");
		}
		if(cmd.getName().equalsIgnoreCase("kills")){
			if(args.length == 0){
				// Lists a Kills value for each player the server has record of who also has a
				// scoreboard file; a file without Kills prints 0 because getInt defaults to 0.
				for (OfflinePlayer op : Bukkit.getOfflinePlayers()){
					File pkills = new File("plugins/CronoGames/scoreboard/" + op.getName() + ".yml");
					if(pkills.exists()){
						FileConfiguration retrieveKills = YamlConfiguration.loadConfiguration(pkills);
						int totalKills = retrieveKills.getInt("Kills");
						p.sendMessage(ChatColor.RED + op.getName() + ": " + ChatColor.GREEN + totalKills);
					}
				}
				return false;
			}else{
				// The name is used as typed to build the path, so on a case-sensitive file system
				// its case must match the stored file name.
				File pkills = new File("plugins/CronoGames/scoreboard/" + args[0] + ".yml");
				if(pkills.exists()){
					FileConfiguration retrieveKills = YamlConfiguration.loadConfiguration(pkills);
					p.sendMessage(ChatColor.RED + args[0] + ": " + ChatColor.GREEN + retrieveKills.getInt("Kills"));
				}else{
					p.sendMessage(ChatColor.RED + "Il player specificato non esiste oppure ha 0 Kills.");
				}
				return false;
			}
		}
		if(cmd.getName().equalsIgnoreCase("kitpvp")){
			// With an argument, one of three fixed literals teleports to a spawn in the KitPVP
			// world read from KitPVP.<kit>.x/y/z, where a missing key reads as 0.0. Any other
			// argument falls back to the warp command.
			if(args.length != 0){
				if(args[0].equalsIgnoreCase("0000x0000")){
					World w = Bukkit.getWorld("KitPVP");
					double x = this.getConfig().getDouble("KitPVP.Archer.x");
					double y = this.getConfig().getDouble("KitPVP.Archer.y");
					double z = this.getConfig().getDouble("KitPVP.Archer.z");
					Location l = new Location(w, x, y, z);
					p.teleport(l);
				}else if(args[0].equalsIgnoreCase("0000x0001")){
					World w2 = Bukkit.getWorld("KitPVP");
					double x2 = this.getConfig().getDouble("KitPVP.Knight.x");
					double y2 = this.getConfig().getDouble("KitPVP.Knight.y");
					double z2 = this.getConfig().getDouble("KitPVP.Knight.z");
					Location l2 = new Location(w2, x2, y2, z2);
					p.teleport(l2);
				}else if(args[0].equalsIgnoreCase("0000x0002")){
					World w2 = Bukkit.getWorld("KitPVP");
					double x2 = this.getConfig().getDouble("KitPVP.Knight.x");
					double y2 = this.getConfig().getDouble("KitPVP.Knight.y");
					double z2 = this.getConfig().getDouble("KitPVP.Knight.z");
					Location l2 = new Location(w2, x2, y2, z2);
					p.teleport(l2);
				}else
				p.performCommand("warp kitpvp");
				return false;
			}
			// With no argument the player is sent through the warp command instead.
			p.performCommand("warp kitpvp");
		}
		if(cmd.getName().equalsIgnoreCase("kitsel")){
			p.performCommand("warp kitpvp");
		}
		return false;
	}
	/**
	 * Mutates and returns the same stack it is given, so callers can wrap a new ItemStack inline;
	 * each lore string becomes one lore line.
	 */
	public static ItemStack ItemWithLore(ItemStack is, String name, String ... lore){ //Lore is an Array (one or more Strings)
		ItemMeta im = is.getItemMeta(); // Generate **Fresh** new ItemMeta
		im.setDisplayName(name);
		im.setLore(Arrays.asList(lore));
		is.setItemMeta(im);
		return is;
	}
	/**
	 * Credits the killer, not the victim, and only when the killer is in the KitPVP world at the
	 * time of death.
	 */
	@EventHandler (priority = EventPriority.HIGH)
	public void onKill(PlayerDeathEvent e){
		// Deaths with no player killer, such as falls or mobs, change nothing.
		if(e.getEntity().getKiller() == null){
			return;
		}
		File killerFile = new File("plugins/CronoGames/scoreboard/" + e.getEntity().getKiller().getName() + ".yml");
		if(!killerFile.exists()){
			try {
				killerFile.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
			// A newly created file loads empty, so the first kill takes the "not contains"
			// branches below.
			FileConfiguration Config = YamlConfiguration.loadConfiguration(killerFile);
			if(e.getEntity().getKiller().getWorld() == Bukkit.getServer().getWorld("KitPVP")){
				// The first kill pays 5 and each later one adds 2, so after three kills Money is 5
				// + 2 + 2 = 9.
				if (!Config.contains("Money")){
					Config.set("Money", 5);
				} else{
					Config.set("Money", Config.getInt("Money") + 2);
				}
				// Kills starts at 1 or is incremented. Both branches save the file, which also
				// persists the Money change made just above.
				if(!Config.contains("Kills")){
					Config.set("Kills", 1);
					Bukkit.broadcastMessage(ChatColor.GREEN + "Il player " + e.getEntity().getKiller().getName() + " è arrivato a 1 Kills nel KitPVP!");
					try {
						Config.save(killerFile);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}else{
					int K = Config.getInt("Kills") + 1;
					Config.set("Kills", K);
					Bukkit.broadcastMessage(ChatColor.AQUA + "Il player " + ChatColor.YELLOW + e.getEntity().getKiller().getName() + ChatColor.AQUA + " è arrivato a " + ChatColor.RED + K + ChatColor.GREEN + " Kills nel KitPVP!");
					try {
						Config.save(killerFile);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				// Milestones match exact totals, so each of 100, 200, 300, 400 and 500 is
				// announced once when it is reached; the kill count comes from the in-memory
				// config just saved.
				if(Config.getInt("Kills") == 100 || Config.getInt("Kills") == 200 || Config.getInt("Kills") == 300 || Config.getInt("Kills") == 400 || Config.getInt("Kills") == 500){
					Bukkit.broadcastMessage(ChatColor.YELLOW + "" + ChatColor.MAGIC + "<<<|>>>" + ChatColor.AQUA + "Congratulazioni " + e.getEntity().getKiller().getName() + "!" + " Sei arrivato a " + ChatColor.RED + ChatColor.BOLD + Config.getInt("Kills") + ChatColor.AQUA + " Kills!" + ChatColor.YELLOW + "" + ChatColor.MAGIC + "<<<|>>>");
					// Reaching 200 runs two console commands that set the killer's chat prefix and
					// add the cronogames.master node.
					if(Config.getInt("Kills") == 200){
						Bukkit.broadcastMessage(ChatColor.RED + "" + ChatColor.BOLD + "Il player " + e.getEntity().getKiller().getName() + " è diventato un MAESTRO DEL KITPVP!");
						e.getEntity().getKiller().sendMessage(ChatColor.GREEN + "[CronoGames] Hai sbloccato il Kit Maestro!");
						getServer().dispatchCommand(getServer().getConsoleSender(), "pex user " + e.getEntity().getKiller().getName() + " prefix &8[&9&lMaster&8]");
						getServer().dispatchCommand(getServer().getConsoleSender(), "pex user " + e.getEntity().getKiller().getName() + " add cronogames.master");
					}
					// Reaching 500 does the same with a different prefix and the
					// cronogames.supreme node.
					if(Config.getInt("Kills") == 500){
						Bukkit.broadcastMessage(ChatColor.RED + "" + ChatColor.BOLD + "Il player " + e.getEntity().getKiller().getName() + " è diventato un SUPREMO DEL KITPVP!");
						e.getEntity().getKiller().sendMessage(ChatColor.GREEN + "[CronoGames] Hai sbloccato il Kit Maestro!");
						getServer().dispatchCommand(getServer().getConsoleSender(), "pex user " + e.getEntity().getKiller().getName() + " prefix &8[&a&lSupreme&8]");
						getServer().dispatchCommand(getServer().getConsoleSender(), "pex user " + e.getEntity().getKiller().getName() + " add cronogames.supreme");
					}
				}
			}
		}
}
