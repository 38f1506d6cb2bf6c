#!/usr/bin/env bash
# Runs the given command (the tests or the start) with the backend stand-in (stubs/backend) serving
# every host the app names on this machine: makes the stand-in's key store with keytool (the app's
# JVM trusts it, see the pom), compiles and starts the stand-in, runs the command and stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/backend
mkdir -p "$out/classes"
if [ ! -f "$out/keystore.p12" ]; then
    san=$(grep -v '^#' stubs/backend/hosts | tr -s ' \t' '\n' | grep -v '^127\.' | sed 's/^/dns:/' | paste -sd, -)
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend.example \
        -ext "SAN=$san" -keystore "$out/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit
fi
javac -encoding UTF-8 -d "$out/classes" stubs/backend/*.java
java -Djava.awt.headless=true -cp "$out/classes" Backend stubs/backend/data.json "$out/keystore.p12" changeit \
    > "$out/backend.log" 2>&1 &
backend=$!
trap 'kill $backend 2>/dev/null || true' EXIT
for _ in $(seq 100); do
    if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
        break
    fi
    kill -0 $backend 2>/dev/null || { cat "$out/backend.log"; exit 1; }
    sleep 0.1
done
"$@"
