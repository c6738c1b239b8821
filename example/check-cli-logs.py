#!/usr/bin/env python3
"""Checks what the CLI stand-in recorded (target/stand-ins/<job>-cli.jsonl) for the jobs
testng (with testng-rerun), lifecycle, platforms, test-client and selenium, after `mvn verify` of the
example ran their executions.

Usage: example/check-cli-logs.py [job ...] [--mvn-log FILE]
  --mvn-log: the Maven output of the run, for the console lines (build link).
Prints one line per check and "<n> passed, <n> failed"; exits 1 when a check failed.
"""
import json
import os
import re
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
TARGET = os.path.join(HERE, "target")
results = []


def check(job, name, ok, detail=""):
    results.append(bool(ok))
    print("%s: %s: %s%s" % ("ok" if ok else "FAILED", job, name, "" if ok or not detail else " (%s)" % detail))


def load(job):
    path = os.path.join(TARGET, "stand-ins", job + "-cli.jsonl")
    if not os.path.exists(path):
        check(job, "stand-in log " + path, False, "missing")
        return None
    with open(path) as f:
        return [json.loads(line) for line in f if line.strip()]


def rpcs(lines, rpc):
    return [l for l in lines if l.get("kind") == "grpc" and l.get("rpc") == rpc]


def events(lines, hook):
    return [l["request"] for l in rpcs(lines, "TestFrameworkEvent")
            if l["request"].get("test_framework_state") == "TEST" and l["request"].get("test_hook_state") == hook]


def common(job, lines, framework, test_framework):
    starts = rpcs(lines, "StartBinSession")
    check(job, "one StartBinSession", len(starts) == 1, "%d" % len(starts))
    if starts:
        request = starts[0]["request"]
        config = request.get("config_json") or {}
        check(job, "config from the yml (framework %s)" % framework, config.get("framework") == framework, config.get("framework"))
        check(job, "test_frameworks [%s]" % test_framework, request.get("test_frameworks") == [test_framework], request.get("test_frameworks"))
    stops = rpcs(lines, "StopBinSession")
    grpc = [l for l in lines if l.get("kind") == "grpc"]
    check(job, "StopBinSession ends the run", len(stops) == 1 and grpc[-1].get("rpc") == "StopBinSession"
          and stops[0].get("response", {}).get("success") is True)
    return starts[0] if starts else None


def build_link(job, start, mvn_log):
    if not mvn_log or not start:
        return
    link = start["response"].get("automate_build_link")
    with open(mvn_log, errors="replace") as f:
        text = f.read()
    check(job, "build link printed", ("View build on BrowserStack dashboard: %s" % link) in text, link)


def lifecycle(mvn_log):
    job = "lifecycle"
    lines = load(job)
    if lines is None:
        return
    start = common(job, lines, "junit5", "Junit-5")
    post = events(lines, "POST")
    check(job, "test reported passed", any(e.get("event_json", {}).get("test_result") == "passed" for e in post))
    sessions = [l["request"]["framework_session_id"] for l in rpcs(lines, "AutomationFrameworkStart")]
    check(job, "browser session started (DriverInit, AutomationFrameworkStart)", rpcs(lines, "DriverInit") and sessions)
    build_link(job, start, mvn_log)
    # A Jenkins build (JENKINS_URL + BUILD_NUMBER): the sessions of the build are listed from the
    # stand-in's REST API and written to the report in the working directory.
    build = start["response"].get("automate_build_hashed_id") if start else None
    listed = [l for l in lines if l.get("kind") == "http" and l.get("method") == "GET"
              and l.get("path") == "/automate/builds/%s/sessions.json" % build]
    check(job, "sessions list read (GET /automate/builds/<id>/sessions.json)", listed and listed[0].get("status") == 200)
    names = [s.get("automation_session", s).get("name") for s in (listed[0].get("response") or [] if listed else [])]
    report = os.path.join(TARGET, "lifecycle-run", "browserstack-artifacts", "browserstack-report.html")
    html = open(report, errors="replace").read() if os.path.exists(report) else ""
    check(job, "CI report lists the build's sessions", html and names and len(names) == len(sessions)
          and all(n and n in html for n in names) and ("%d session(s)" % len(names)) in html, report)


def platforms(mvn_log):
    job = "platforms"
    lines = load(job)
    if lines is None:
        return
    common(job, lines, "junit5", "Junit-5")
    connects = sorted(l["request"].get("platform_index", 0) for l in rpcs(lines, "ConnectBinSession")
                      if "response" in l)
    check(job, "one child JVM per platform joins the bin session", connects == [0, 1], connects)
    for index in (0, 1):
        post = [e for e in events(lines, "POST") if e.get("platform_index", 0) == index]
        check(job, "platform %d reports its test passed" % index,
              any(e.get("event_json", {}).get("test_result") == "passed" for e in post))
        check(job, "platform %d starts its driver" % index,
              any(l["request"].get("platform_index", 0) == index for l in rpcs(lines, "AutomationFrameworkStart")))


def test_client(mvn_log):
    job = "test-client"
    lines = load(job)
    if lines is None:
        return
    common(job, lines, "java-generic", "java-generic")
    results_by_name = {}
    uuid_by_name = {}
    for event in events(lines, "POST"):
        data = event.get("event_json", {})
        results_by_name[data.get("test_name")] = data.get("test_result")
        uuid_by_name[data.get("test_name")] = data.get("test_uuid")
    check(job, "manual passed test reported passed", results_by_name.get("manual passed test") == "passed", results_by_name)
    check(job, "manual failed test reported failed", results_by_name.get("manual failed test") == "failed", results_by_name)
    linked = [l["request"].get("test_uuid") for l in rpcs(lines, "TestSessionEvent")]
    check(job, "browser session linked to the test that opened it",
          linked and set(linked) == {uuid_by_name.get("manual passed test")}, linked)
    marks = [l["request"] for l in lines if l.get("kind") == "http" and l.get("method") == "PUT" and l.get("status") == 200]
    check(job, "session named and marked passed",
          {"name": "manual passed test"} in marks and any(m.get("status") == "passed" for m in marks)
          and not any(m.get("status") == "failed" for m in marks), marks)


def selenium(mvn_log):
    job = "selenium"
    lines = load(job)
    if lines is None:
        return
    common(job, lines, "testng", "TestNG")
    hubs = [l["response"].get("hub_url") for l in rpcs(lines, "DriverInit") if l.get("response", {}).get("success")]
    started = {l["request"]["framework_session_id"]: l["request"].get("hub_url") for l in rpcs(lines, "AutomationFrameworkStart")}
    check(job, "three drivers sent to the hub DriverInit answered", len(hubs) == 3 and len(started) == 3
          and all(h and h in hubs for h in started.values()), started)
    stopped = {l["request"].get("framework_session_id") for l in rpcs(lines, "AutomationFrameworkStop")}
    check(job, "every driver session stopped", set(started) <= stopped, stopped)
    # Name and status of each session, as the agent PUT them to the stand-in's REST API.
    marks = {}
    for l in lines:
        m = re.match(r"/automate/sessions/([^/]+)\.json$", l.get("path", ""))
        if l.get("kind") == "http" and l.get("method") == "PUT" and m and l.get("status") == 200:
            marks.setdefault(m.group(1), {}).update(l.get("request") or {})
    by_name = {mark.get("name"): (sid, mark) for sid, mark in marks.items()}
    for test, status in (("RemoteWebDriverTest-readsPageTitleThroughHub", "passed"),
                         ("ChromeDriverTest-readsPageTitleWithLocalDriverClass", "passed"),
                         ("FailingTitleTest-expectsAnotherTitle", "failed")):
        sid, mark = by_name.get("example.selenium." + test, (None, {}))
        check(job, "%s: session named and marked %s" % (test, status),
              sid in started and mark.get("status") == status, marks)
    sid, mark = by_name.get("example.selenium.FailingTitleTest-expectsAnotherTitle", (None, {}))
    check(job, "failure reason sent with the failed status", "expected [Expected title]" in (mark.get("reason") or ""), mark)


def runs(lines):
    """The log cut into runs, each from its StartBinSession on (several executions can share one log)."""
    cuts = [i for i, l in enumerate(lines) if l.get("kind") == "grpc" and l.get("rpc") == "StartBinSession"]
    return [lines[a:b] for a, b in zip(cuts, cuts[1:] + [len(lines)])]


def same_file(a, b):
    return a == b or a.endswith("/" + b) or b.endswith("/" + a)


def testng(mvn_log):
    # Two executions write this log: testng, then testng-rerun with the same config
    # (testOrchestrationOptions: runPreviouslyFailedFirst).
    job = "testng"
    lines = load(job)
    if lines is None:
        return
    cut = runs(lines)
    check(job, "two runs (testng, testng-rerun)", len(cut) == 2, len(cut))
    if not cut:
        return
    first = cut[0]
    common(job, first, "testng", "TestNG")
    failed = [e.get("event_json", {}).get("test_file_path") for e in events(first, "POST")
              if e.get("event_json", {}).get("test_result") == "failed"]
    check(job, "a failing test reported failed in the first run", failed, failed)
    if len(cut) < 2:
        return
    rerun = cut[1]
    orch = rpcs(rerun, "TestOrchestration")
    check(job + "-rerun", "one TestOrchestration (runPreviouslyFailedFirst)", len(orch) == 1
          and orch[0]["request"].get("ordering_name") == "runPreviouslyFailedFirst", orch)
    if not orch:
        return
    given = orch[0]["request"].get("test_files") or []
    answer = orch[0].get("response", {}).get("ordered_test_files") or []
    check(job + "-rerun", "answer differs from the request's order, same files", answer != given
          and sorted(answer) == sorted(given), [given, answer])
    check(job + "-rerun", "file with the earlier failed test answered first", answer and failed
          and any(same_file(answer[0], f) for f in failed), [answer, failed])
    ran = []
    for e in events(rerun, "PRE"):
        path = e.get("event_json", {}).get("test_file_path")
        if path and path not in ran:
            ran.append(path)
    check(job + "-rerun", "tests ran in the answer's order", len(ran) == len(answer)
          and all(same_file(a, r) for a, r in zip(answer, ran)), [answer, ran])


JOBS = {"testng": testng, "lifecycle": lifecycle, "platforms": platforms, "test-client": test_client, "selenium": selenium}


def main(argv):
    mvn_log = None
    if "--mvn-log" in argv:
        i = argv.index("--mvn-log")
        mvn_log = argv[i + 1]
        argv = argv[:i] + argv[i + 2:]
    for job in argv or list(JOBS):
        JOBS[job](mvn_log)
    passed = sum(results)
    print("%d passed, %d failed" % (passed, len(results) - passed))
    return 0 if passed == len(results) else 1


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
