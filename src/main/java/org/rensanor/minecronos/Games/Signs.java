/*
 * Declares a Bukkit event listener type that defines no event handlers.
 */
package org.rensanor.minecronos.Games;

import org.bukkit.event.Listener;

public class Signs implements Listener{
}
