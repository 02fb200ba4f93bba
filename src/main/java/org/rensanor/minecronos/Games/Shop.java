/*
 * Sells two items from an inventory titled "KitPVP Shop", charging a per-player Money balance kept
 * in a YAML file under plugins/CronoGames/scoreboard named after the player. A click on the
 * diamond sword costs 500 and on the gold axe 750. An axe bought outside the KitPVP world is
 * stored as an Axe key in the same file, and the world-change handler hands it over on entering
 * KitPVP, then clears that key.
 */
package org.rensanor.minecronos.Games;

import java.io.File;
import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.inventory.ItemStack;

public class Shop implements Listener{

	// L'ascia del negozio: consegnata subito in KitPVP, oppure all'ingresso in KitPVP.
	public static ItemStack Axe(){
		ItemStack axe = Games.ItemWithLore(new ItemStack(Material.GOLD_AXE, 1), "\u00a7e\u00a7lIncredible\u00a7d\u00a7l Axe");
		// addUnsafeEnchantment skips Bukkit's level and item checks, which is what lets levels
		// such as 8 and 10 be applied.
		axe.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 8);
		axe.addUnsafeEnchantment(Enchantment.DIG_SPEED, 8);
		axe.addUnsafeEnchantment(Enchantment.FIRE_ASPECT, 3);
		axe.addUnsafeEnchantment(Enchantment.DURABILITY, 10);
		return axe;
	}
	
	// I listener che mi permettono di eseguire dei controlli su alcuni eventi.
	
	@EventHandler(priority = EventPriority.HIGH)
	public void onInventory(InventoryClickEvent e){
		// The shop is recognised only by its title, compared case-insensitively.
		if(e.getInventory().getName().equalsIgnoreCase("KitPVP Shop")){
			// Nessun item si sposta mentre il negozio è aperto: gli item esposti restano nel negozio.
			e.setCancelled(true);
			// Click fuori dagli slot del negozio (anche nell'inventario del player): nessun item da comprare.
			if(e.getCurrentItem() == null || e.getRawSlot() >= e.getInventory().getSize()){
				return;
			}
			Player p = (Player) e.getWhoClicked();
			// The path is relative to the server's working directory and keyed by player name.
			File config = new File("plugins/CronoGames/scoreboard/" + p.getName() + ".yml");
			if(!config.exists()){
				try {
					// A freshly created empty file has no Money key, so the click ends in the
					// not-enough-coins message.
					config.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			// The file is re-read on every click, so the balance always comes from disk.
			FileConfiguration money = YamlConfiguration.loadConfiguration(config);
			
			//Linea speciale  dedicata a cosa succede quando si clicca su un item dall'inventario.
			if(e.getCurrentItem().getType() == Material.DIAMOND_SWORD){
				// A missing Money key and a too-low balance give the same message.
				if(money.contains("Money")){
					// With Money 600 the purchase succeeds and leaves 100; with 499 it is refused.
					if(money.getInt("Money") >= 500){
						money.set("Money", money.getInt("Money")-500);
						// If no world named KitPVP is loaded, getWorld returns null and this
						// comparison is false.
						if (p.getWorld() == Bukkit.getServer().getWorld("KitPVP")){
							ItemStack sword = Games.ItemWithLore(new ItemStack(Material.DIAMOND_SWORD, 1), "\u00a7e\u00a7lIncredible\u00a7d\u00a7l Sword");
							// addEnchantment is kept for levels within vanilla limits, while Fire
							// Aspect 3 needs the unsafe variant.
							sword.addEnchantment(Enchantment.DAMAGE_ALL, 5);
							sword.addUnsafeEnchantment(Enchantment.FIRE_ASPECT, 3);
							sword.addEnchantment(Enchantment.DURABILITY, 3);
							p.getInventory().addItem(sword);
							p.updateInventory();
							try {
								money.save(config);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							p.sendMessage(ChatColor.GREEN + "[CronoGames Shop] Item Acquistato!");
						}
					}else{
						p.sendMessage(ChatColor.AQUA + "[CronoGames Shop] Non hai abbastanza Monete KitPVP!");
					}
				}else{
					p.sendMessage(ChatColor.AQUA + "[CronoGames Shop] Non hai abbastanza Monete KitPVP!");
				}
			}else if(e.getCurrentItem().getType() == Material.GOLD_AXE){
				if(money.contains("Money")){
					if(money.getInt("Money") >= 750){
						// The check is inclusive, so exactly 750 buys the axe and leaves 0.
						money.set("Money", money.getInt("Money")-750);
						if (p.getWorld() == Bukkit.getServer().getWorld("KitPVP")){
							p.getInventory().addItem(Axe());
							p.updateInventory();
							p.sendMessage(ChatColor.GREEN + "[CronoGames Shop] Item Acquistato!");
						}else{
							// Only the key's presence matters to onEnterKitPVP, not its value.
							money.set("Axe", "enabled");
							p.sendMessage(ChatColor.GREEN + "[CronoGames Shop] Item Acquistato! Appena entrerai in KitPVP lo riceverai immediatamente!");
						}
						try {
							money.save(config);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}else{
						p.sendMessage(ChatColor.AQUA + "[CronoGames Shop] Non hai abbastanza Monete KitPVP!");
					}
				}else{
					p.sendMessage(ChatColor.AQUA + "[CronoGames Shop] Non hai abbastanza Monete KitPVP!");
				}
			}
		}
	}
	@EventHandler(priority = EventPriority.HIGH)
	public void onEnterKitPVP(PlayerChangedWorldEvent e){
		Player p = e.getPlayer();
		// At this event the player is already in the destination world.
		if (p.getWorld() == Bukkit.getServer().getWorld("KitPVP")){
			File config = new File("plugins/CronoGames/scoreboard/" + p.getName() + ".yml");
			FileConfiguration money = YamlConfiguration.loadConfiguration(config);
			// The Axe flag of a purchase made outside KitPVP: the axe is handed over now.
			if(money.contains("Axe")){
				p.getInventory().addItem(Axe());
				p.updateInventory();
				// Setting the key to null removes it, so each purchase yields one axe.
				money.set("Axe", null);
				try {
					money.save(config);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
}
