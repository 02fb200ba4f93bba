/*
 * Stores a player's inventory, armor and active potion effects in a YAML file, reads each part
 * back, and restores the saved inventory when a player leaves the KitPVP world. Saving writes
 * items under InventorySlot.<index> and ArmorSlot.<index> and effects under
 * PotionEffects.<effect>.level and .duration, skipping empty slots. Each of the three readers
 * loads the same file on its own. The listeners clear the player and then run the getInventory
 * command in Games, which calls these readers, so that command must stay registered under that
 * name and accept the same argument.
 */
package org.rensanor.minecronos.Games;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Inventories implements Listener{
	/*
	 * InventorySave(PlayerInventory inv, File file, boolean override){
	 * 	Gets a Player from the Inventory Holder, and Saves Inventory in file
	 * }
	 * 
	 * InventoryGet(File file){
	 * 	Gets the Inventory from file and returns Content.
	 * }
	 * 
	 * getArmorContents(File file){
	 * returns the armor contents from file
	 * }
	 * 
	 * getPotionEffects(File file){
	 * Returns a set of Potion effects stored in file.
	 * }
	 */
	  public static void InventorySave(final PlayerInventory inv, final File file, boolean override){
		  // The holder is cast to Player unchecked, so the inventory must belong to a player,
		  // whose active potion effects are saved as well.
		  Player p = (Player) inv.getHolder();
			    if(inv == null || file == null){
			            return;
			        }
			    // With override the old file is removed first, so slots that became empty since
			    // the last save do not linger in the new file.
			    if(file.exists() && override){
			            file.delete();
			        }
			    FileConfiguration conf = YamlConfiguration.loadConfiguration(file);
			    ItemStack [] inventory = inv.getContents();
			    ItemStack [] armor = inv.getArmorContents();
			    for (int i = 0; i < inventory.length; i++){
			        ItemStack item = inventory[i];
			        // Empty and air slots are not written; the readers fill the resulting gaps
			        // with air.
			        if (item == null || item.getType() == Material.AIR){ continue; }
			        conf.set("InventorySlot." + i, item);
			    }
			    for (int i = 0; i < armor.length; i++){
			        ItemStack item = armor[i];
			        if (item == null || item.getType() == Material.AIR){ continue; }
			        conf.set("ArmorSlot."+i, item);
			    }
			    for (PotionEffect pot : p.getActivePotionEffects()){
			        // Effects are keyed by type name, so each type appears once, with the
			        // amplifier stored as level and the remaining duration in ticks.
			        conf.set("PotionEffects." +pot.getType().getName() + ".level", pot.getAmplifier());
			        conf.set("PotionEffects." + pot.getType().getName() + ".duration", pot.getDuration());
			    }
			    try{
			        conf.save(file);
			    }catch (IOException e){ return; }
			}
			/**
			 * Returns an array of 36 nulls when the file has no InventorySlot section.
			 */
			public static ItemStack[] InventoryGet(final File file){
			    if(file == null){
			            return null;
			        }
			    ItemStack[] items = new ItemStack[36];
			    FileConfiguration conf = YamlConfiguration.loadConfiguration(file);
			    if(conf.contains("InventorySlot") && conf.isConfigurationSection("InventorySlot")){
			            // InventorySlot is a section rather than a number, so getInt returns the
			            // default; 36 slots are read and any missing index becomes air.
			            int size = conf.getInt("InventorySlot", 36);
			 
			            items = new ItemStack[size];
			            for (int i = 0; i<size; i++){
			                if (conf.contains("InventorySlot." + i)){
			                    items[i] = conf.getItemStack("InventorySlot." + i);
			                } else{
			                    items[i] = new ItemStack(Material.AIR);
			                }
			            }
			            return items;
			        } else {
			            return items;
			        }
			    }

			public static ItemStack[] getArmorContents(final File file){
			    if(file == null){
			            return null;
			        }
			    // Stays null when the file has no ArmorSlot section, and that null is what the
			    // caller passes to setArmorContents.
			    ItemStack[] items = null;
			    FileConfiguration conf = YamlConfiguration.loadConfiguration(file);
			    if(conf.contains("ArmorSlot") && conf.isConfigurationSection("ArmorSlot")){
			            // As with the inventory, the section is not a number, so the default of 4
			            // armor slots is read.
			            int size = conf.getInt("ArmorSlot", 4);
			            items = new ItemStack[size];
			            for (int i = 0; i<size; i++){
			                if (conf.contains("ArmorSlot." + i)){
			                    items[i] = conf.getItemStack("ArmorSlot." + i);
			                } else{
			                    items[i] = new ItemStack(Material.AIR);
			                }
			            }
			            return items;
			        }else{
			            return items;
			        }
			    }
			    
			/**
			 * Returns an empty set when no effects were saved.
			 */
			public static Collection<PotionEffect> getPotionEffects(final File file){
			    if(file == null){
			            return null;
			        }
			    Collection<PotionEffect> pots = new HashSet<PotionEffect>();
			    PotionEffect pot = null;
			    FileConfiguration conf = YamlConfiguration.loadConfiguration(file);
			    if(conf.contains("PotionEffects") && conf.isConfigurationSection("PotionEffects")){
			            for (String str : conf.getConfigurationSection("PotionEffects").getKeys(false)){
			                int level = conf.getInt("PotionEffects." + str + ".level");
			                int duration = conf.getInt("PotionEffects." + str + ".duration");
			                // The stored type name is looked up again with getByName, and the
			                // values go in PotionEffect's order of type, duration, then amplifier.
			                pot = new PotionEffect(PotionEffectType.getByName(str), duration, level);
			                pots.add(pot);
			            }
			            return pots;
			        }else{
			            return pots;
			        }
			    }
	  /**
	   * Runs after a player has moved between worlds; leaving KitPVP clears kit items and armor,
	   * then restores the saved inventory through the getInventory command.
	   */
	  @EventHandler (priority = EventPriority.HIGHEST)
	  public void onPlayerChangedWorld(PlayerChangedWorldEvent e){
		  if(e.getFrom() == Bukkit.getServer().getWorld("KitPVP")){
			  e.getPlayer().getInventory().clear();
			  e.getPlayer().getInventory().setArmorContents(null);
			  e.getPlayer().performCommand("getInventory xy000bal5aa8");
			  e.getPlayer().sendMessage(ChatColor.GREEN + "[CronoGames] Inventory Reloaded.");
		  }
	  }
	  @EventHandler (priority = EventPriority.HIGH)
	  public void onTeleport(PlayerTeleportEvent e){
		  // Worlds are compared by reference against the loaded KitPVP world, for both the origin
		  // and the player's current world.
		  if(e.getFrom().getWorld() == Bukkit.getServer().getWorld("KitPVP") && e.getPlayer().getWorld() != Bukkit.getServer().getWorld("KitPVP")){
			  e.getPlayer().getInventory().clear();
			  e.getPlayer().getInventory().setArmorContents(null);
			  e.getPlayer().performCommand("getInventory xy000bal5aa8");
			  e.getPlayer().sendMessage(ChatColor.GREEN + "[CronoGames] Inventory Reloaded.");
		  }
	  }
}
