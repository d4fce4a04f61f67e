#!/usr/bin/env bash
# Starts the stand-in for the app's server (see stubs/server/java/com/weltezo/stubserver/StubServer.java).
# Usage: stubs/server/run.sh [--port N] [--host ADDR] [--data FILE] [--state FILE] [--objects DIR]
# It runs from target/classes when `mvn compile` has put the server there, else compiles
# stubs/server/java into target/server-classes first.
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
root="$(cd "$here/../.." && pwd)"
repo="${MAVEN_REPO:-$HOME/.m2/repository}"
gson="$repo/com/google/code/gson/gson/2.8.6/gson-2.8.6.jar"
if [ ! -f "$gson" ]; then
    mvn -q -B dependency:get -Dartifact=com.google.code.gson:gson:2.8.6 >&2
fi
main=com.weltezo.stubserver.StubServer
# lets the server spell OSS response headers exactly as the OSS SDK reads them (see Oss.header)
opens="--add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED"
classes="$root/target/classes"
if [ ! -f "$classes/com/weltezo/stubserver/StubServer.class" ]; then
    out="$root/target/server-classes"
    if [ ! -f "$out/com/weltezo/stubserver/StubServer.class" ] \
        || [ -n "$(find "$here/java" -name '*.java' -newer "$out/com/weltezo/stubserver/StubServer.class")" ]; then
        mkdir -p "$out"
        javac -nowarn -encoding UTF-8 -cp "$gson" -d "$out" $(find "$here/java" -name '*.java')
    fi
    # target/classes (if any) still goes on the path for the Security Guard stand-in's helpers.
    classes="$out:$classes"
fi
has_data=0
for a in "$@"; do [ "$a" = "--data" ] && has_data=1; done
if [ "$has_data" = 1 ]; then
    exec java $opens -cp "$classes:$gson" "$main" "$@"
fi
exec java $opens -cp "$classes:$gson" "$main" --data "$here/data.json" "$@"
