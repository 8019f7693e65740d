#!/bin/sh
# Starts the game (com.fs.arpg.GameMidlet) in MicroEmulator 2.0.4 at 240x320.
#   ./run.sh              in MicroEmulator's Swing window (needs a display; without one: xvfb-run -a ./run.sh)
#   ./run.sh --headless   with no window (org.microemu.app.Headless, record store in memory)
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
MAIN=org.microemu.app.Main
if [ "$1" = "--headless" ]; then MAIN=org.microemu.app.Headless; shift; fi
exec java -cp "$CP" $MAIN --appclassloader system --resizableDevice 240 320 --propertiesjad game.jad "$@" com.fs.arpg.GameMidlet
