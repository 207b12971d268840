#!/bin/bash
# Stand-in for the Minecraft server: starts it on a run folder with the plugin jar.
# Usage: stubs/start.sh [RUN_FOLDER] [--spigot]   (default folder: run/; Paper unless --spigot)
# Expects the jars built (see README): stubs/server/target/standin-server-1.0.0-all.jar,
# stubs/paper/target/standin-paper-1.0.0.jar, target/hungergames-1.0.0.jar. Console lines come from
# standard input (a terminal, a file or a pipe).
set -eu
ROOT=$(cd "$(dirname "$0")/.." && pwd)
RUN=run
PAPER=yes
for arg in "$@"; do
    case "$arg" in
        --spigot) PAPER= ;;
        *) RUN=$arg ;;
    esac
done
SERVER_JAR=$ROOT/stubs/server/target/standin-server-1.0.0-all.jar
PAPER_JAR=$ROOT/stubs/paper/target/standin-paper-1.0.0.jar
PLUGIN_JAR=$ROOT/target/hungergames-1.0.0.jar
for jar in "$SERVER_JAR" "$PLUGIN_JAR" ${PAPER:+"$PAPER_JAR"}; do
    [ -f "$jar" ] || { echo "missing $jar (build it first, see README)" >&2; exit 1; }
done
mkdir -p "$RUN/plugins"
cp -f "$PLUGIN_JAR" "$RUN/plugins/"
if [ ! -f "$RUN/server.properties" ]; then
    cat > "$RUN/server.properties" <<'PROPS'
server-port=25565
server-ip=127.0.0.1
online-mode=false
motd=A Minecraft Server
max-players=20
server-name=server
proxy-servers=
level-name=world
PROPS
fi
# A new run folder points the plugin's outside services (telemetry, the release services of the
# update check) at this machine (port 8089: the HTTP stand-in, see README); the plugin adds every
# other option to this config.yml on its first start.
if [ ! -e "$RUN/plugins/HungerGames/config.yml" ]; then
    mkdir -p "$RUN/plugins/HungerGames"
    cat > "$RUN/plugins/HungerGames/config.yml" <<'CONFIG'
telemetry:
  endpoint: http://127.0.0.1:8089/collect
update-checker:
  hangar-url: http://127.0.0.1:8089/hangar
  spiget-url: http://127.0.0.1:8089/spiget
CONFIG
fi
JDK=$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -1)
JAVA=${JDK:+$JDK/bin/java}
JAVA=${JAVA:-java}
cd "$RUN"
exec "$JAVA" --enable-native-access=ALL-UNNAMED -cp "$SERVER_JAR${PAPER:+:$PAPER_JAR}" standin.Main
