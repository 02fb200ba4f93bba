// Stand-in for the warp and permissions plug-ins that CronoGames hands commands to. It answers only
// `warp <name>` (to the spawn x/z of the warp's world, on its highest block) and the console's
// `pex user <name> prefix <prefix>` / `pex user <name> add <permission>`, recorded in its config.
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class StandIns extends JavaPlugin {
	public void onEnable() {
		saveDefaultConfig();
	}

	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (cmd.getName().equals("warp") && args.length == 1 && sender instanceof Player) {
			World w = Bukkit.getWorld(getConfig().getString("warps." + args[0], ""));
			if (w == null) {
				sender.sendMessage("Unknown warp: " + args[0]);
			} else {
				((Player) sender).teleport(w.getHighestBlockAt(w.getSpawnLocation()).getLocation().add(0.5, 0, 0.5));
			}
			return true;
		}
		if (cmd.getName().equals("pex") && args.length == 4 && args[0].equals("user")) {
			String path = "users." + args[1] + "." + args[2];
			if (args[2].equals("prefix")) {
				getConfig().set(path, args[3]);
			} else if (args[2].equals("add")) {
				List<String> permissions = getConfig().getStringList(path);
				permissions.add(args[3]);
				getConfig().set(path, permissions);
				Player p = Bukkit.getPlayerExact(args[1]);
				if (p != null) {
					p.addAttachment(this, args[3], true);
				}
			} else {
				return false;
			}
			saveConfig();
			return true;
		}
		return false;
	}
}
