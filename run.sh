#!/usr/bin/env bash
# Starts the stand-in server (stubs/standin) on this machine, then the program in MicroEmulator's
# window. Extra arguments go to MicroEmulator (e.g. --rms memory). STANDIN_PORT sets the port; the
# program's Server-URL-0, User-Account-Server-URL-0 and OBN-Server in res/default.properties name it.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -Dbuild.dir=target/run -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/run/classpath.txt
CP="target/run/classes:$(cat target/run/classpath.txt)"
java -cp "$CP" standin.server.StandInServer --port "${STANDIN_PORT:-8089}" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
java -cp "$CP" org.microemu.app.Main --appclassloader system "$@" com.velbenix.nav.midlet.MainMidlet
