#!/bin/sh
# Load testing through the agent jar: with -Dargument="load <command> ..." the agent hands the command
# to the CLI binary beside its jar (the CLI stand-in, which records it in BROWSERSTACK_CLI_STUB_LOG)
# and exits with its code; LoadCli's own entry refuses a command line that does not start with "load"
# (exit 1 and its message).
# usage: example/load-check.sh [agent jar] [work dir]
set -eu
here=$(cd "$(dirname "$0")" && pwd)
jar=${1:-$here/../agent/target/browserstack-java-agent-1.0.0.jar}
case $jar in /*) ;; *) jar=$PWD/$jar ;; esac
work=${2:-$here/target/load-check}
rm -rf "$work"
mkdir -p "$work"
cd "$work"
log=$work/load-cli.jsonl
export BROWSERSTACK_CLI_STUB_LOG="$log" BROWSERSTACK_USERNAME=example-user BROWSERSTACK_ACCESS_KEY=example-key

fail() {
  echo "load-check: FAIL: $*" >&2
  exit 1
}

# 1. `load run`: the stand-in records the command (with the credentials present, not their values); exit 0
code=0
java -Dargument="load run --users 2" -javaagent:"$jar" -cp "$jar" com.browserstack.BrowserStackJavaAgent > run.out 2>&1 || code=$?
[ "$code" -eq 0 ] || fail "load run exited $code: $(cat run.out)"
grep -q '"args":\["run","--users","2"\]' "$log" || fail "load run not recorded in $log"
grep -q '"access_key_present":true' "$log" || fail "credentials not passed to the CLI"
if grep -q example-key "$log"; then fail "the access key was written to $log"; fi

# 2. a command line LoadCli does not accept: exit 1 with its message
code=0
java -cp "$jar" com.browserstack.load.LoadCli run > wrong.out 2>&1 || code=$?
[ "$code" -eq 1 ] || fail "LoadCli run exited $code, expected 1: $(cat wrong.out)"
grep -q "Invalid command. Please run using: load <command>" wrong.out || fail "no LoadCli message: $(cat wrong.out)"

# 3. a load command the CLI does not know: its usage, and its exit code (2) passed on
code=0
java -Dargument="load bogus" -javaagent:"$jar" -cp "$jar" com.browserstack.BrowserStackJavaAgent > bogus.out 2>&1 || code=$?
[ "$code" -eq 2 ] || fail "load bogus exited $code, expected 2: $(cat bogus.out)"
grep -q "usage: browserstack-cli load" bogus.out || fail "no usage from the CLI: $(cat bogus.out)"

echo "load-check: OK ($log)"
