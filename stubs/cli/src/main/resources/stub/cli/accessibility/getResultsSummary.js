try {
  __a11yDone(__a11yStore.summary(__a11yStore.load(), __a11yParams.thTestRunUuid));
} catch (e) {
  __a11yDone({ issueCount: 0, error: String(e) });
}
