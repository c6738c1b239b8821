/* browserstack_accessibility_automation_script (stand-in) */
var __a11yStore = {
  key: '__a11yStandInScans',
  load: function () {
    var raw = null;
    try { raw = window.sessionStorage.getItem(this.key); } catch (e) { raw = window[this.key] || null; }
    if (raw === null || raw === undefined) { raw = window[this.key] || null; }
    try { return raw ? JSON.parse(raw) : { scans: [] }; } catch (e) { return { scans: [] }; }
  },
  save: function (store) {
    var raw = JSON.stringify(store);
    window[this.key] = raw;
    try { window.sessionStorage.setItem(this.key, raw); } catch (e) { /* opaque origin: window only */ }
  },
  /* the issues of the scans of one test run (all scans when no run is named), each rule/element once */
  issues: function (store, testRunUuid) {
    var seen = {}, issues = [];
    for (var i = 0; i < store.scans.length; i++) {
      var scan = store.scans[i];
      if (testRunUuid && scan.testRunUuid && scan.testRunUuid !== testRunUuid) { continue; }
      for (var j = 0; j < scan.issues.length; j++) {
        var issue = scan.issues[j], id = issue.url + '|' + issue.rule + '|' + issue.selector;
        if (!seen[id]) { seen[id] = true; issues.push(issue); }
      }
    }
    return issues;
  },
  summary: function (store, testRunUuid) {
    var issues = this.issues(store, testRunUuid);
    var byImpact = { critical: 0, serious: 0, moderate: 0, minor: 0 }, byRule = {}, urls = [], scans = 0;
    for (var i = 0; i < issues.length; i++) {
      byImpact[issues[i].impact] = (byImpact[issues[i].impact] || 0) + 1;
      byRule[issues[i].rule] = (byRule[issues[i].rule] || 0) + 1;
    }
    for (var k = 0; k < store.scans.length; k++) {
      var scan = store.scans[k];
      if (testRunUuid && scan.testRunUuid && scan.testRunUuid !== testRunUuid) { continue; }
      scans++;
      if (urls.indexOf(scan.url) < 0) { urls.push(scan.url); }
    }
    return { issueCount: issues.length, byImpact: byImpact, byRule: byRule, scanCount: scans, urls: urls };
  }
};
var __a11yParams = (arguments.length > 1 && arguments[0] && typeof arguments[0] === 'object') ? arguments[0] : {};
var __a11yDone = arguments[arguments.length - 1];
