try {
  __a11yDone(__a11yStore.issues(__a11yStore.load(), __a11yParams.thTestRunUuid));
} catch (e) {
  __a11yDone([]);
}
