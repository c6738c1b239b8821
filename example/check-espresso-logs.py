#!/usr/bin/env python3
"""Checks what the stand-ins recorded for the Espresso runs (espresso-junit4, espresso-cucumber4,
espresso-cucumber1), after `mvn verify` of the example ran their executions. Each run's build is the one
example.espresso.DeviceTestRunner started at the collector (target/stand-ins/proxy-requests.jsonl):
  - each test or scenario reported with its result (one fails on purpose), the framework and version
    of the run, and its Android params: the file path sent as it is; for JUnit 4 and Cucumber 4 the
    session test id (the device's session id and the first 8 hex digits of the MD5 of
    "<class>#<method>" or "<feature>#<scenario>") and the device's session in CBTSessionCreated;
  - for both Cucumber versions, the steps with their results;
  - espresso-junit4: the scan requests the device stand-in (the terminal) recorded
    (device-requests.jsonl): a click and a Compose performClick with the running test's uuid, the
    tokens redacted there and in the proxy's log;
  - the batch flushed by espressoExecutionFinished (its times: target/stand-ins/espresso-runner.jsonl),
    and no batch after it.
The tokens of the last device file (/data/local/tmp/test_observability.json) appear in no stand-in log.

Usage: example/check-espresso-logs.py [job ...] [--stand-ins DIR]
Prints one line per check and "<n> passed, <n> failed"; exits 1 when a check failed.
"""
import calendar
import hashlib
import json
import os
import sys
import time

STAND_INS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "target", "stand-ins")
DEVICE_FILE = "/data/local/tmp/test_observability.json"
COLLECTOR = "collector-observability.browserstack.com"
FEATURE = "Sign in on the device"
results = []

# job -> framework, version, expected results, the name the session test id is made of
JOBS = {
    "espresso-junit4": ("Espresso-Junit4", "4.13.2", {"signsIn": "passed", "showsTheUserName": "failed"},
                        lambda name: "example.espresso.junit4.SignInTest#" + name),
    "espresso-cucumber4": ("Espresso-Cucumber-Junit4", "4.8.1", {"Signing in": "passed", "Greeting the user by name": "failed"},
                           lambda name: FEATURE + "#" + name),
    "espresso-cucumber1": ("Espresso-Cucumber-Junit4", "1.2.6", {"Signing in": "passed", "Greeting the user by name": "failed"},
                           None),
}


def check(job, name, ok, detail=""):
    results.append(bool(ok))
    print("%s: %s: %s%s" % ("ok" if ok else "FAILED", job, name, "" if ok or not detail else " (%s)" % detail))


def load(path):
    if not os.path.exists(path):
        check("espresso", path, False, "missing")
        return []
    with open(path) as f:
        return [json.loads(line) for line in f if line.strip()]


def seconds(instant):
    """An ISO instant as Java writes it ("2026-01-02T03:04:05.123456789Z", the fraction optional), in seconds."""
    whole, _, fraction = instant.rstrip("Z").partition(".")
    return calendar.timegm(time.strptime(whole, "%Y-%m-%dT%H:%M:%S")) + float("0." + (fraction or "0"))


def run(job, proxy, device, runner):
    framework, version, expected, session_name = JOBS[job]
    starts = [l for l in proxy if l.get("host") == COLLECTOR and l.get("path") == "/api/v2/builds" and l.get("status") == 200
              and (l.get("request") or {}).get("name") == "example-%s-%s" % (framework.lower(), version)]
    check(job, "build started by the device's runner", starts)
    if not starts:
        return
    build = starts[-1]["response"]["build_hashed_id"]
    batches = [l for l in proxy if l.get("path") == "/api/v1/batch" and l.get("status") == 200
               and l["response"].get("build_hashed_id") == build]
    events = [e for b in batches for e in b["request"]]
    details = [e["misc"]["framework_details"] for e in events if e["event_type"] == "BuildUpdate"]
    check(job, "build update names %s %s" % (framework, version),
          any(d.get("frameworkName") == framework and d.get("frameworkVersion") == version for d in details), details)

    finished = {e["test_run"]["name"]: e["test_run"] for e in events if e["event_type"] == "TestRunFinished"}
    check(job, "each test reported with its result", {n: t.get("result") for n, t in finished.items()} == expected,
          {n: t.get("result") for n, t in finished.items()})
    check(job, "file path sent as the device gives it",
          finished and all(t.get("file_name") and t.get("vc_filepath") == t.get("file_name") for t in finished.values()),
          [(t.get("file_name"), t.get("vc_filepath")) for t in finished.values()])
    if session_name:
        cbt = {e["test_run"]["uuid"]: e["test_run"]["integrations"]["browserstack"] for e in events
               if e["event_type"] == "CBTSessionCreated"}
        check(job, "CBTSessionCreated for each test: the device's Android session",
              finished and all(cbt.get(t["uuid"], {}).get("platform") == "android" and cbt[t["uuid"]].get("session_id")
                               and cbt[t["uuid"]].get("capabilities", {}).get("deviceName") for t in finished.values()), cbt)
        wrong = {n: t.get("meta", {}).get("session_test_id") for n, t in finished.items()
                 if t.get("meta", {}).get("session_test_id") != cbt.get(t["uuid"], {}).get("session_id", "")
                 + hashlib.md5(session_name(n).encode()).hexdigest()[:8]}
        check(job, "session test id of each test", finished and not wrong, wrong)
    if "cucumber" in job:
        steps = {n: [(s.get("keyword"), s.get("result")) for s in t.get("meta", {}).get("steps", [])] for n, t in finished.items()}
        check(job, "steps with their results",
              steps.get("Signing in") == [("Given ", "passed"), ("When ", "passed"), ("Then ", "passed")]
              and steps.get("Greeting the user by name") == [("Given ", "passed"), ("When ", "passed"), ("Then ", "failed")], steps)
    else:
        scans = [l for l in device if l.get("path") == "/accessibility_info" and (l.get("query") or {}).get("build_uuid") == build]
        for name, test in finished.items():
            commands = [l["query"].get("command_name") for l in scans if l["query"].get("test_uuid") == test["uuid"] and l.get("status") == 200]
            check(job, "%s: click and Compose scans at the terminal with its uuid" % name,
                  "click" in commands and "performClick" in commands, commands)
        check(job, "scan requests' tokens redacted in the device's log", scans and all(
            l["query"].get(k) == "[REDACTED]" for l in scans for k in ("auth_token", "th_auth_token")))
        passed_on = [l for l in proxy if l.get("passed_on") and "/accessibility_info?" in l.get("target", "") and build in l["target"]]
        check(job, "scan requests passed on by the proxy, tokens redacted", passed_on and all(
            "auth_token=[REDACTED]" in l["target"] and "th_auth_token=[REDACTED]" in l["target"] for l in passed_on))

    calls = [l for l in runner if l.get("build_hashed_id") == build and l.get("call") == "espressoExecutionFinished"]
    if not calls:
        check(job, "espressoExecutionFinished called", False)
        return
    start, end = seconds(calls[-1]["started"]), seconds(calls[-1]["returned"])
    at_finish = [b for b in batches if start <= seconds(b["time"]) <= end]
    after = [b for b in batches if seconds(b["time"]) > end]
    check(job, "batch flushed by espressoExecutionFinished, none after it", at_finish and not after,
          ([b["time"] for b in batches], start, end))


def main(argv):
    stand_ins = STAND_INS
    if "--stand-ins" in argv:
        i = argv.index("--stand-ins")
        stand_ins = argv[i + 1]
        argv = argv[:i] + argv[i + 2:]
    proxy = load(os.path.join(stand_ins, "proxy-requests.jsonl"))
    device = load(os.path.join(stand_ins, "device-requests.jsonl"))
    runner = load(os.path.join(stand_ins, "espresso-runner.jsonl"))
    for job in argv or list(JOBS):
        run(job, proxy, device, runner)
    if os.path.exists(DEVICE_FILE):
        with open(DEVICE_FILE) as f:
            tokens = [v for k, v in json.load(f).items() if k in ("testhub_jwt", "testhub_accessibility_token") and v]
        logs = ""
        for name in ("proxy-requests.jsonl", "device-requests.jsonl"):
            with open(os.path.join(stand_ins, name)) as f:
                logs += f.read()
        check("espresso", "the device file's tokens in no stand-in log", tokens and not any(t in logs for t in tokens))
    failed = results.count(False)
    print("%d passed, %d failed" % (len(results) - failed, failed))
    return 1 if failed else 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
