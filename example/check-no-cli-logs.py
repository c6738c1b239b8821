#!/usr/bin/env python3
"""Checks what the stand-ins recorded for the runs without the CLI (reporting-no-cli, percy, local,
app-accessibility), after `mvn verify` of the example ran their executions:
  reporting-no-cli  the proxy stand-in's log (target/stand-ins/proxy-requests.jsonl): the build start,
                    both tests' events with their results, then the build stop, at the collector
  percy             target/stand-ins/percy-snapshots.jsonl holds the snapshot "home"; the project
                    token came through the proxy
  local             target/stand-ins/local.jsonl: the tunnel started with the yml's identifier, then stopped
  app-accessibility the build start handed out the accessibility token; the results and the summary read
                    from the app accessibility host hold the issues of the scans that the device stand-in
                    recorded for the session (its log: device-requests.jsonl beside the proxy's log)

Usage: example/check-no-cli-logs.py [job ...] [--proxy-log FILE]
Prints one line per check and "<n> passed, <n> failed"; exits 1 when a check failed.
"""
import json
import os
import sys

STAND_INS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "target", "stand-ins")
COLLECTOR = "collector-observability.browserstack.com"
results = []


def check(job, name, ok, detail=""):
    results.append(bool(ok))
    print("%s: %s: %s%s" % ("ok" if ok else "FAILED", job, name, "" if ok or not detail else " (%s)" % detail))


def load(job, path):
    if not os.path.exists(path):
        check(job, path, False, "missing")
        return []
    with open(path) as f:
        return [json.loads(line) for line in f if line.strip()]


def builds_named(proxy, name):
    return [l for l in proxy if l.get("host") == COLLECTOR and l.get("path") == "/api/v2/builds"
            and (l.get("request") or {}).get("name") == name and l.get("status") == 200]


def reporting_no_cli(proxy):
    job = "reporting-no-cli"
    starts = builds_named(proxy, "example-reporting-no-cli")
    check(job, "build start answered", starts, "no POST /api/v2/builds for example-reporting-no-cli")
    if not starts:
        return
    build = starts[-1]["response"]["build_hashed_id"]
    batches = [l for l in proxy if l.get("path") == "/api/v1/batch" and l.get("status") == 200
               and l["response"].get("build_hashed_id") == build]
    finished = {}
    for batch in batches:
        for event in batch["request"]:
            if event.get("event_type") == "TestRunFinished":
                finished[event["test_run"]["name"]] = event["test_run"].get("result")
    check(job, "passing test reported passed", finished.get("passingTestIsReported") == "passed", finished)
    check(job, "failing test reported failed", finished.get("failingTestIsReported") == "failed", finished)
    stops = [l for l in proxy if l.get("path") == "/api/v1/builds/%s/stop" % build and l.get("status") == 200]
    check(job, "build stop answered, after the events", stops and all(b["time"] < stops[0]["time"] for b in batches))


def percy(proxy):
    job = "percy"
    tokens = [l for l in proxy if l.get("path") == "/api/app_percy/get_project_token" and l.get("status") == 200]
    check(job, "project token through the proxy", tokens)
    snapshots = load(job, os.path.join(STAND_INS, "percy-snapshots.jsonl"))
    check(job, "snapshot 'home' stored", any(s.get("name") == "home" and s.get("domSnapshot") for s in snapshots))


def local(_proxy):
    job = "local"
    lines = load(job, os.path.join(STAND_INS, "local.jsonl"))
    starts = [l for l in lines if l.get("event") == "start" and l.get("localIdentifier") == "example-local"]
    check(job, "tunnel started with localIdentifier example-local", starts)
    if starts:
        pid = starts[-1]["pid"]
        check(job, "tunnel stopped at the end of the run",
              any(l.get("event") == "stop" and l.get("pid") == pid for l in lines))


def app_accessibility(proxy, device_log):
    job = "app-accessibility"
    starts = builds_named(proxy, "example-app-accessibility")
    check(job, "build start handed out the accessibility options",
          starts and starts[-1]["response"].get("accessibility", {}).get("success") is True)
    reads = {kind: [l for l in proxy if l.get("host") == "app-accessibility.browserstack.com" and l.get("status") == 200
                    and l.get("path") == "/automate/api/v1/" + kind] for kind in ("results", "results_summary")}
    check(job, "results and summary read", reads["results"] and reads["results_summary"], {k: len(v) for k, v in reads.items()})
    if not (reads["results"] and reads["results_summary"]):
        return
    data = reads["results"][-1]["response"]["data"]
    read = sorted("%s@%s" % (i["ruleId"], i["element"]["id"]) for i in data["issues"])
    computed = set()
    for line in load(job, device_log):
        if line.get("path") == "/a11y/scans":
            for scan in line["response"]["value"]:
                if scan["session_id"] == data["session_id"]:
                    computed.update("%s@%s" % (i["ruleId"], i["element"]["id"]) for i in scan["issues"])
    check(job, "results are the issues the device's scans computed", read and read == sorted(computed), (read, computed))
    summary = reads["results_summary"][-1]["response"]["data"]["summary"]
    check(job, "summary counts them", summary.get("issueCount") == len(read), summary)


JOBS = {"reporting-no-cli": reporting_no_cli, "percy": percy, "local": local, "app-accessibility": app_accessibility}


def main(argv):
    proxy_log = os.path.join(STAND_INS, "proxy-requests.jsonl")
    if "--proxy-log" in argv:
        i = argv.index("--proxy-log")
        proxy_log = argv[i + 1]
        argv = argv[:i] + argv[i + 2:]
    jobs = argv or list(JOBS)
    proxy = load("proxy", proxy_log) if {"reporting-no-cli", "percy", "app-accessibility"} & set(jobs) else []
    for job in jobs:
        if job == "app-accessibility":
            JOBS[job](proxy, os.path.join(os.path.dirname(proxy_log), "device-requests.jsonl"))
        else:
            JOBS[job](proxy)
    failed = results.count(False)
    print("%d passed, %d failed" % (len(results) - failed, failed))
    return 1 if failed else 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
