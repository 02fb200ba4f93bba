#!/usr/bin/env bash
# Starts a local Spigot 1.8.8 server with CronoGames and the stand-in plug-in of stubs/:
#   ./server.sh [folder] [port]     (defaults: server 25565)
# It accepts the Minecraft EULA for this local server. Console commands are read on standard input.
set -e
cd "$(dirname "$0")"
dir=${1:-server}
port=${2:-25565}
[ -f target/CronoGames.jar ] || mvn -q -B package
mkdir -p "$dir/plugins/PluginMetrics" "$dir/standin"
spigot=spigot-1.8.8-R.jar
[ -f "$dir/$spigot" ] || mvn -q -B dependency:copy -Dartifact=com.github.azbh111:spigot-1.8.8:R -DoutputDirectory="$dir"
cp target/CronoGames.jar "$dir/plugins/"
javac -nowarn --release 8 -cp "$dir/$spigot" -d "$dir/standin" stubs/standin/StandIns.java
jar cf "$dir/plugins/StandIns.jar" -C "$dir/standin" . -C stubs/standin plugin.yml -C stubs/standin config.yml
echo eula=true > "$dir/eula.txt"
echo 'opt-out: true' > "$dir/plugins/PluginMetrics/config.yml"
printf 'settings:\n  connection-throttle: 0\n  allow-end: false\n' > "$dir/bukkit.yml"
cat > "$dir/server.properties" <<PROPS
online-mode=false
server-ip=127.0.0.1
server-port=$port
level-name=KitPVP
level-type=FLAT
spawn-monsters=false
PROPS
cd "$dir"
exec java -cp $spigot org.bukkit.craftbukkit.Main --nojline
