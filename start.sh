#!/bin/bash
# Starts the stub server on 127.0.0.1:8080, then the app under Robolectric pointed at it, and prints
# the screen the app reaches.
set -euo pipefail
cd "$(dirname "$0")"
java stubs/server/StubServer.java 8080 > target-stub-server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/8080) 2>/dev/null && break; sleep 0.2; done
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
    -Dintercom.server=http://127.0.0.1:8080 2>&1 | grep -E "^(Screen:|  )"
