try {
  var store = __a11yStore.load(), run = __a11yParams.thTestRunUuid;
  var saved = { success: true, testRunUuid: run || null, buildUuid: __a11yParams.thBuildUuid || null,
    issues: __a11yStore.issues(store, run), summary: __a11yStore.summary(store, run) };
  /* saved scans leave the page's store, so the next test starts empty */
  var kept = [];
  for (var i = 0; i < store.scans.length; i++) {
    if (run && store.scans[i].testRunUuid && store.scans[i].testRunUuid !== run) { kept.push(store.scans[i]); }
  }
  store.scans = kept;
  __a11yStore.save(store);
  __a11yDone(saved);
} catch (e) {
  __a11yDone({ success: false, error: String(e) });
}
