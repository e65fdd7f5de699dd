#!/usr/bin/env bash
# Runs the given command with the stub server (stubs/StubServer.java) on 127.0.0.1:80, starting it
# only when nothing listens there yet, and stopping what it started.
cd "$(dirname "$0")/.." || exit 1
pid=""
if ! (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; then
  java stubs/StubServer.java > target-stub-server.log 2>&1 &
  pid=$!
  for _ in $(seq 1 60); do
    (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && break
    sleep 0.5
  done
fi
"$@"
rc=$?
[ -n "$pid" ] && kill "$pid" 2>/dev/null && wait "$pid" 2>/dev/null
exit $rc
