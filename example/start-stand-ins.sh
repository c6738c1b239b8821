#!/usr/bin/env bash
# Starts the stand-ins the example's executions talk to, each in the background with its PID in
# target/stand-ins/<name>.pid and its output in target/stand-ins/<name>.log (stop them with
# stop-stand-ins.sh). One already running (its PID file names a live process) is left as it is.
#   chromedriver       127.0.0.1:4444/wd/hub   Debian's chromedriver: the hub of the Selenium runs
#   playwright-server  127.0.0.1:3000/playwright  stubs/playwright-server: a Playwright server
#                      (playwright-core's launch-server) with Debian's Chromium, for the playwright run
#   device             127.0.0.1:4723/wd/hub   stubs/device: an Android device behind the app grid, for
#                      the appium and app-accessibility runs, and the terminal of the espresso-* runs
#                      (requests in target/stand-ins/device-requests.jsonl)
#   proxy              127.0.0.1:8890          stubs/cli in proxy mode: the remote services' hosts, for the
#                      runs with httpsProxy (requests in target/stand-ins/proxy-requests.jsonl); it passes
#                      plain-HTTP requests for the app grid's hub on to the device
#   percy              127.0.0.1:5338          stubs/percy snapshot server (`percy exec:start`), for
#                      AppPercySDK in the appium run (snapshots in target/stand-ins/percy-snapshots.jsonl)
# Also makes target/stand-ins/app/example-app.apk, the app the appium run uploads (new bytes each
# start, so the agent's upload cache never skips the upload).
# Other ports/folder (match them with -Dhub.url, -Dplaywright.port, -Ddevice.url, -Dpercy.url,
# -Dproxy.url, -Dstand-in.dir): PROXY_PORT, CHROMEDRIVER_PORT, PLAYWRIGHT_PORT, DEVICE_PORT, PERCY_PORT, STAND_IN_DIR.
set -euo pipefail
cd "$(dirname "$0")"
stubs=$(cd ../stubs && pwd)
dir=${STAND_IN_DIR:-target/stand-ins}
chromedriver_port=${CHROMEDRIVER_PORT:-4444}
playwright_port=${PLAYWRIGHT_PORT:-3000}
device_port=${DEVICE_PORT:-4723}
percy_port=${PERCY_PORT:-5338}
mkdir -p "$dir"

# start NAME COMMAND...: runs COMMAND in the background unless NAME is already running
start() {
  local name=$1
  shift
  if [ -f "$dir/$name.pid" ] && kill -0 "$(cat "$dir/$name.pid")" 2>/dev/null; then
    echo "$name: already running (pid $(cat "$dir/$name.pid"))"
    return
  fi
  "$@" >"$dir/$name.log" 2>&1 &
  echo $! >"$dir/$name.pid"
  echo "$name: started (pid $!)"
}

# wait_port NAME PORT: waits up to 30 s until 127.0.0.1:PORT accepts connections
wait_port() {
  local i
  for ((i = 0; i < 300; i++)); do
    if (exec 3<>"/dev/tcp/127.0.0.1/$2") 2>/dev/null; then
      return 0
    fi
    sleep 0.1
  done
  echo "$1: nothing listens on 127.0.0.1:$2 (see $dir/$1.log)" >&2
  return 1
}

start chromedriver chromedriver --port=$chromedriver_port --url-base=/wd/hub --allowed-ips=127.0.0.1

if [ ! -d "$stubs/playwright-server/node_modules/playwright-core" ]; then
  npm ci --prefix "$stubs/playwright-server" --no-audit --no-fund >"$dir/playwright-server-npm.log" 2>&1
fi
cat >"$dir/playwright-server.json" <<JSON
{"executablePath": "/usr/bin/chromium", "headless": true, "host": "127.0.0.1", "port": $playwright_port, "wsPath": "/playwright",
 "args": ["--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage", "--disable-background-networking",
          "--disable-component-update", "--no-first-run"]}
JSON
start playwright-server node "$stubs/playwright-server/node_modules/playwright-core/cli.js" \
  launch-server --browser chromium --config "$dir/playwright-server.json"

start device env DEVICE_STUB_LOG="$dir/device-requests.jsonl" node "$stubs/device/device.js" --port "$device_port"

mkdir -p "$dir/app"
head -c 4096 /dev/urandom >"$dir/app/example-app.apk"

if ! curl -sf "http://127.0.0.1:$percy_port/percy/healthcheck" >/dev/null 2>&1; then
  PERCY_TOKEN=example-token PERCY_SERVER_PORT=$percy_port PERCY_STUB_STORE="$dir/percy-snapshots.jsonl" \
    "$stubs/percy/percy" exec:start
fi

proxy_port=${PROXY_PORT:-8890}
start proxy env BROWSERSTACK_CLI_STUB_LOG="$dir/proxy-requests.jsonl" BROWSERSTACK_CLI_STUB_CA_CERT="$dir/proxy-ca.pem" \
  BROWSERSTACK_CLI_STUB_HUB_URL="http://127.0.0.1:$chromedriver_port/wd/hub" \
  BROWSERSTACK_CLI_STUB_DEVICE_URL="http://127.0.0.1:$device_port/wd/hub" "$stubs/cli/target/browserstack-cli" proxy --listen 127.0.0.1:$proxy_port

wait_port chromedriver "$chromedriver_port"
wait_port proxy "$proxy_port"
wait_port playwright-server "$playwright_port"
wait_port device "$device_port"
