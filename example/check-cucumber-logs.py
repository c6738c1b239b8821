#!/usr/bin/env python3
"""Checks what the stand-ins recorded for the Cucumber-based runs, after `mvn verify` of the example ran
their executions:
  cucumber-junit5  target/stand-ins/cucumber-junit5-cli.jsonl: both scenarios of features/cucumber with
                   their steps and results (one fails), the hooks (BeforeAll, Before, After, AfterAll)
                   with their results, the scenarios' logs and screenshots
  cucumber-testng  target/stand-ins/cucumber-testng-cli.jsonl: the same scenarios as TestNG tests, the
                   BeforeAll/AfterAll hooks, logs and screenshots
  courgette        target/stand-ins/courgette-cli.jsonl: the Courgette child joined the bin session and
                   reported its scenario with steps, hooks and a screenshot
  serenity         the proxy stand-in's log (target/stand-ins/proxy-requests.jsonl): the build start of
                   example-serenity, its scenario finished with its steps, logs, a screenshot, the build stop
  gauge            the proxy stand-in's log: the build start of example-gauge (example/gauge, run through
                   the gauge stand-in), both scenarios with their steps and results (one fails), the suite
                   and scenario hooks, the logs, each browser session named and marked at the hub, the
                   build stop

Usage: example/check-cucumber-logs.py [job ...] [--proxy-log FILE]   (other folder: STAND_IN_DIR=...)
Prints one line per check and "<n> passed, <n> failed"; exits 1 when a check failed.
"""
import json
import os
import sys

STAND_INS = os.environ.get("STAND_IN_DIR") or os.path.join(os.path.dirname(os.path.abspath(__file__)), "target", "stand-ins")
COLLECTOR = "collector-observability.browserstack.com"
PASSING = "The title matches"
FAILING = "The title does not match"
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


def grpc(lines, rpc):
    return [l["request"] for l in lines if l.get("kind") == "grpc" and l.get("rpc") == rpc]


def framework_events(lines, state, hook):
    return [r for r in grpc(lines, "TestFrameworkEvent")
            if r.get("test_framework_state") == state and r.get("test_hook_state") == hook]


def scenario_name(event):
    return ((event["event_json"].get("bdd_meta_info") or {}).get("scenario") or {}).get("name")


def steps(event):
    return [(s.get("text"), s.get("result")) for s in (event["event_json"].get("bdd_meta_info") or {}).get("steps", [])]


def logs(lines, kind):
    return [log for r in grpc(lines, "LogCreatedEvent") for log in r.get("logs", []) if log.get("kind") == kind]


def finished_hooks(events):
    hooks = {}
    for event in events:
        for state, entries in (event["event_json"].get("test_hooks_finished") or {}).items():
            for entry in entries:
                hooks.setdefault(state, {})[entry.get("hook_name")] = entry.get("hook_result")
    return hooks


def session(job, lines, framework):
    starts = grpc(lines, "StartBinSession")
    check(job, "bin session started for " + framework,
          starts and starts[0].get("test_frameworks") == [framework], starts and starts[0].get("test_frameworks"))
    check(job, "bin session stopped", grpc(lines, "StopBinSession"))


def scenarios(job, finished):
    by_name = {scenario_name(e): e for e in finished}
    passing, failing = by_name.get(PASSING), by_name.get(FAILING)
    check(job, "passing scenario reported passed with its 3 steps passed",
          passing and passing["event_json"].get("test_result") == "passed"
          and [r for _, r in steps(passing)] == ["passed"] * 3, passing and steps(passing))
    check(job, "failing scenario reported failed, its last step failed",
          failing and failing["event_json"].get("test_result") == "failed"
          and [r for _, r in steps(failing)] == ["passed", "passed", "failed"]
          and "AssertionError" in str(failing["event_json"].get("test_failure_reason")
                                      or failing["event_json"].get("step_failure_reason")),
          failing and steps(failing))


def logs_and_screenshots(job, lines, count):
    texts = [log.get("message") for log in logs(lines, "TEST_LOG")]
    check(job, "step logs sent", sum(1 for t in texts if t and t.startswith("Step log:")) >= 2 * count, texts[:5])
    check(job, "screenshots sent", len(logs(lines, "TEST_SCREENSHOT")) >= count)


def cucumber_junit5(_proxy):
    job = "cucumber-junit5"
    lines = load(job, os.path.join(STAND_INS, job + "-cli.jsonl"))
    if not lines:
        return
    session(job, lines, "Cucumber-Junit5")
    finished = framework_events(lines, "SCENARIO", "POST")
    check(job, "two scenarios finished", len(finished) == 2, len(finished))
    scenarios(job, finished)
    hooks = finished_hooks(framework_events(lines, "SCENARIO", "POST")
                           + framework_events(lines, "AFTER_ALL", "POST"))
    check(job, "hooks reported passed", hooks.get("BEFORE_ALL", {}).get("beforeAll") == "passed"
          and hooks.get("BEFORE_EACH", {}).get("openBrowser") == "passed"
          and hooks.get("AFTER_EACH", {}).get("closeBrowser") == "passed"
          and hooks.get("AFTER_ALL", {}).get("afterAll") == "passed", hooks)
    logs_and_screenshots(job, lines, 2)


def cucumber_testng(_proxy):
    job = "cucumber-testng"
    lines = load(job, os.path.join(STAND_INS, job + "-cli.jsonl"))
    if not lines:
        return
    session(job, lines, "Cucumber-TestNG")
    finished = [e for e in framework_events(lines, "TEST", "POST") if scenario_name(e)]
    check(job, "two scenarios finished", len(finished) == 2, len(finished))
    scenarios(job, finished)
    hooks = finished_hooks(framework_events(lines, "AFTER_ALL", "POST"))
    check(job, "BeforeAll/AfterAll hooks reported passed", hooks.get("BEFORE_ALL", {}).get("beforeAll") == "passed"
          and hooks.get("AFTER_ALL", {}).get("afterAll") == "passed", hooks)
    logs_and_screenshots(job, lines, 2)


def courgette(_proxy):
    job = "courgette"
    lines = load(job, os.path.join(STAND_INS, job + "-cli.jsonl"))
    if not lines:
        return
    session(job, lines, "Cucumber-TestNG")
    check(job, "the child joined the bin session", grpc(lines, "ConnectBinSession"))
    finished = framework_events(lines, "SCENARIO", "POST")
    ok = [e for e in finished if scenario_name(e) == PASSING + " in a Courgette child"
          and e["event_json"].get("test_result") == "passed" and [r for _, r in steps(e)] == ["passed"] * 3]
    check(job, "the child's scenario reported passed with its 3 steps", ok, [steps(e) for e in finished])
    hooks = finished_hooks(finished + framework_events(lines, "AFTER_ALL", "POST"))
    check(job, "BeforeAll/AfterAll hooks reported passed", hooks.get("BEFORE_ALL", {}).get("beforeAll") == "passed"
          and hooks.get("AFTER_ALL", {}).get("afterAll") == "passed", hooks)
    logs_and_screenshots(job, lines, 1)


def collector_build(job, proxy, name):
    """The last build started under name at the collector: (its start, its batches, their events, its
    stops); None when there is none."""
    starts = [l for l in proxy if l.get("host") == COLLECTOR and l.get("path") == "/api/v2/builds"
              and (l.get("request") or {}).get("name") == name and l.get("status") == 200]
    check(job, "build start answered", starts, "no POST /api/v2/builds for " + name)
    if not starts:
        return None
    build = starts[-1]["response"]["build_hashed_id"]
    batches = [l for l in proxy if l.get("path") == "/api/v1/batch" and l.get("status") == 200
               and l["response"].get("build_hashed_id") == build]
    stops = [l for l in proxy if l.get("path") == "/api/v1/builds/%s/stop" % build and l.get("status") == 200]
    return starts[-1], batches, [e for b in batches for e in b["request"]], stops


def log_texts(events):
    return [log.get("message") for e in events if e.get("event_type") == "LogCreated" for log in e.get("logs", [])]


def serenity(proxy):
    job = "serenity"
    build = collector_build(job, proxy, "example-serenity")
    if not build:
        return
    _, batches, events, stops = build
    runs = [e["test_run"] for e in events if e.get("event_type") == "TestRunFinished"]
    ok = [r for r in runs if r.get("name") == "The title matches under Serenity" and r.get("framework") == "Serenity"
          and r.get("result") == "passed"
          and [s.get("result") for s in (r.get("meta") or {}).get("steps", [])] == ["passed"] * 3]
    check(job, "scenario finished passed with its 3 steps", ok, [(r.get("name"), r.get("result")) for r in runs])
    texts = log_texts(events)
    check(job, "step logs sent", sum(1 for t in texts if t and t.startswith("Step log:")) >= 2, texts[:5])
    shots = [l for l in proxy if l.get("path") == "/api/v1/screenshots" and l.get("status") == 200
             and any(log.get("test_run_uuid") in [r.get("uuid") for r in ok] for log in (l.get("request") or [{}])[0].get("logs", []))]
    check(job, "screenshot sent", shots)
    check(job, "build stop answered, after the events", stops and all(b["time"] < stops[0]["time"] for b in batches))


def gauge(proxy):
    job = "gauge"
    build = collector_build(job, proxy, "example-gauge")
    if not build:
        return
    start, batches, events, stops = build
    runs = {e["test_run"].get("name"): e["test_run"] for e in events
            if e.get("event_type") == "TestRunFinished" and e["test_run"].get("framework") == "gauge"}
    passing, failing = runs.get(PASSING + " under Gauge"), runs.get(FAILING + " on purpose under Gauge")
    gauge_steps = lambda run: [s.get("result") for s in (run.get("meta") or {}).get("steps", [])]
    check(job, "passing scenario reported passed with its 3 steps passed",
          passing and passing.get("result") == "passed" and gauge_steps(passing) == ["passed"] * 3
          and "passing" in passing.get("tags", []), passing and gauge_steps(passing))
    check(job, "failing scenario reported failed, its last step failed",
          failing and failing.get("result") == "failed" and gauge_steps(failing) == ["passed", "passed", "failed"]
          and "AssertionError" in json.dumps(failing.get("failure")), failing and gauge_steps(failing))
    hooks = [e["hook_run"] for e in events if e.get("event_type") == "HookRunFinished"]
    by_hook = {}
    for hook in hooks:
        by_hook.setdefault((hook.get("hook_type"), hook.get("name")), []).append(hook)
    uuids = {run.get("uuid") for run in (passing, failing) if run}
    check(job, "suite hooks reported passed",
          [h.get("result") for h in by_hook.get(("BEFORE_ALL", "beforeSuite"), [])] == ["passed"]
          and [h.get("result") for h in by_hook.get(("AFTER_ALL", "afterSuite"), [])] == ["passed"], sorted(by_hook))
    check(job, "scenario hooks reported passed for each scenario",
          all({h.get("test_run_id") for h in by_hook.get(key, []) if h.get("result") == "passed"} == uuids
              for key in (("BEFORE_EACH", "openBrowser"), ("AFTER_EACH", "closeBrowser"))), sorted(by_hook))
    step_logs = [log for e in events if e.get("event_type") == "LogCreated" for log in e.get("logs", [])
                 if (log.get("message") or "").startswith("Step log:") and log.get("test_run_uuid") in uuids]
    check(job, "step logs sent with their scenario", len(step_logs) >= 4, log_texts(events)[:5])
    check(job, "the failed step logged with its error",
          any(t.startswith('Step: The title is "Another title" - failed') for t in log_texts(events) if t))
    scripts = [(l.get("request") or {}).get("script", "") for l in proxy if l.get("passed_on")
               and l["time"] > start["time"] and (not stops or l["time"] < stops[0]["time"])]
    for name, status in ((PASSING + " under Gauge", "passed"), (FAILING + " on purpose under Gauge", "failed")):
        check(job, "%s: session named and marked %s at the hub" % (name, status),
              any('"setSessionName"' in s and json.dumps(name) in s for s in scripts)
              and any('"setSessionStatus"' in s and '"status":"%s"' % status in s for s in scripts), scripts)
    check(job, "build stop answered, after the events", stops and all(b["time"] < stops[0]["time"] for b in batches))


JOBS = {"cucumber-junit5": cucumber_junit5, "cucumber-testng": cucumber_testng, "courgette": courgette,
        "serenity": serenity, "gauge": gauge}


def main(argv):
    proxy_log = os.path.join(STAND_INS, "proxy-requests.jsonl")
    if "--proxy-log" in argv:
        i = argv.index("--proxy-log")
        proxy_log = argv[i + 1]
        argv = argv[:i] + argv[i + 2:]
    jobs = argv or list(JOBS)
    proxy = load("proxy", proxy_log) if {"serenity", "gauge"} & set(jobs) else []
    for job in jobs:
        JOBS[job](proxy)
    failed = results.count(False)
    print("%d passed, %d failed" % (results.count(True), failed))
    return 1 if failed else 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
