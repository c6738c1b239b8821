#!/usr/bin/env bash
# Job "mistakes": harmless mistakes the agent checks for must end the run with their message and
# exit code, not with a stack trace. Runs a tiny program with -javaagent directly
# (outside Surefire, whose fork error would bury the output).
# Usage: example/check-mistakes.sh [agent jar]   (default: agent/target/browserstack-java-agent-1.0.0.jar)
set -uo pipefail
cd "$(dirname "$0")"
agent=$(realpath "${1:-../agent/target/browserstack-java-agent-1.0.0.jar}") || exit 1
work=target/mistakes
rm -rf "$work" && mkdir -p "$work/classes"
javac -d "$work/classes" src/test/java/example/mistakes/Hello.java || exit 1
passed=0 failed=0

# check NAME EXPECTED_EXIT EXPECTED_MESSAGE [java options...]
check() {
  local name=$1 code=$2 expected=$3 out="$work/$1.out" rc
  shift 3
  (cd "$work" && java -javaagent:"$agent" "$@" -cp classes example.mistakes.Hello) >"$out" 2>&1
  rc=$?
  if [ "$rc" -eq "$code" ] && grep -qF "$expected" "$out" && ! grep -qE '^[[:space:]]+at [[:alnum:]_.$]+\(' "$out" \
      && ! grep -q "hello: the agent let the program run" "$out"; then
    echo "ok: $name: exit $code with \"$expected\""
    passed=$((passed + 1))
  else
    echo "FAILED: $name: exit $rc, expected exit $code with \"$expected\" and no stack trace; output:"
    sed 's/^/    /' "$out"
    failed=$((failed + 1))
  fi
}

# a browserstack.yml without userName: the agent's credential check stops the run
check no-username 1 "Empty userName or accessKey" -Dbrowserstack.config="$(realpath configs/mistakes-no-username.yml)"
# load with an unknown command: LoadCli hands it to the CLI binary beside the agent jar, whose
# message and exit code (2) end the run
check load-unknown-command 2 "load: unknown command 'nosuch'" -Dargument="load nosuch"

echo "mistakes: $passed passed, $failed failed"
[ "$failed" -eq 0 ]
