#!/bin/sh
# Builds the game and starts it in MicroEmulator's window, with the online game server stand-in on port 8642.
# BLUECOVE_EMU_HOST=localhost joins BlueCove's EmuServer there (Bluetooth duel). Without a DISPLAY it starts Xvfb on :7 (screenshot: DISPLAY=:7 import -window root shot.png).
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" vrallyserver.OnlineServer 8642 &
SERVER=$!
if [ -z "$DISPLAY" ]; then
   Xvfb :7 -screen 0 480x640x24 &
   XVFB=$!
   export DISPLAY=:7
   sleep 1
fi
trap 'kill $SERVER $XVFB 2>/dev/null' EXIT
java -Dbluecove.stack=emulator ${BLUECOVE_EMU_HOST:+-Dbluecove.emu.rmiRegistryHost=$BLUECOVE_EMU_HOST} -cp "$CP" org.microemu.app.Main --propertiesjad vrally.jad CCMIDlet "$@"
