#!/usr/bin/env bash
# Stops what start-stand-ins.sh started: each process named by a target/stand-ins/*.pid file (with
# its children), and the percy snapshot server on 127.0.0.1:5338 (STAND_IN_DIR, PERCY_PORT as there).
set -uo pipefail
cd "$(dirname "$0")"
dir=${STAND_IN_DIR:-target/stand-ins}
percy_port=${PERCY_PORT:-5338}

for pidfile in "$dir"/*.pid; do
  [ -f "$pidfile" ] || continue
  pid=$(cat "$pidfile")
  if kill -0 "$pid" 2>/dev/null; then
    children=$(pgrep -P "$pid" || true)
    kill "$pid" $children 2>/dev/null || true
    for ((i = 0; i < 50; i++)); do
      kill -0 "$pid" 2>/dev/null || break
      sleep 0.1
    done
    kill -9 "$pid" 2>/dev/null || true
    echo "$(basename "$pidfile" .pid): stopped (pid $pid)"
  fi
  rm -f "$pidfile"
done

if curl -sf "http://127.0.0.1:$percy_port/percy/healthcheck" >/dev/null 2>&1; then
  PERCY_SERVER_PORT=$percy_port ../stubs/percy/percy exec:stop
fi
