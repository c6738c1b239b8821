try {
  var doc = document, issues = [];
  var selectorOf = function (el) {
    if (el.id) { return '#' + el.id; }
    var parts = [];
    for (var node = el; node && node.nodeType === 1 && node !== doc.documentElement; node = node.parentElement) {
      var index = 1;
      for (var sib = node.previousElementSibling; sib; sib = sib.previousElementSibling) {
        if (sib.tagName === node.tagName) { index++; }
      }
      parts.unshift(node.tagName.toLowerCase() + ':nth-of-type(' + index + ')');
      if (node.parentElement && node.parentElement.id) { parts.unshift('#' + node.parentElement.id); break; }
    }
    return parts.join(' > ');
  };
  var pageUrl = location.href.length > 200 ? location.href.substring(0, 200) + '...' : location.href;
  var textOf = function (el) { return (el.innerText || el.textContent || '').replace(/\s+/g, ' ').trim(); };
  var named = function (el) {
    if ((el.getAttribute('aria-label') || '').trim() || (el.getAttribute('title') || '').trim()) { return true; }
    var by = (el.getAttribute('aria-labelledby') || '').split(/\s+/);
    for (var i = 0; i < by.length; i++) {
      var ref = by[i] && doc.getElementById(by[i]);
      if (ref && textOf(ref)) { return true; }
    }
    return false;
  };
  var add = function (rule, impact, description, el) {
    issues.push({ rule: rule, impact: impact, description: description, selector: el ? selectorOf(el) : 'html',
      html: el ? el.outerHTML.substring(0, 200) : '', url: pageUrl });
  };
  var imgs = doc.querySelectorAll('img, input[type=image], area');
  for (var a = 0; a < imgs.length; a++) {
    var img = imgs[a];
    if (!img.hasAttribute('alt') && !named(img) && img.getAttribute('role') !== 'presentation') {
      add('image-alt', 'critical', 'Images must have alternate text', img);
    }
  }
  var fields = doc.querySelectorAll('input, select, textarea');
  for (var b = 0; b < fields.length; b++) {
    var field = fields[b], type = (field.getAttribute('type') || '').toLowerCase();
    if (['hidden', 'submit', 'button', 'reset', 'image'].indexOf(type) >= 0) { continue; }
    var labelled = (field.labels && field.labels.length > 0 && textOf(field.labels[0])) || named(field);
    if (!labelled) { add('label', 'critical', 'Form elements must have labels', field); }
  }
  var buttons = doc.querySelectorAll('button, [role=button], input[type=submit], input[type=button]');
  for (var c = 0; c < buttons.length; c++) {
    var button = buttons[c];
    if (!textOf(button) && !named(button) && !(button.value || '').trim()) {
      add('button-name', 'critical', 'Buttons must have discernible text', button);
    }
  }
  var links = doc.querySelectorAll('a[href]');
  for (var d = 0; d < links.length; d++) {
    if (!textOf(links[d]) && !named(links[d]) && !links[d].querySelector('img[alt]:not([alt=""])')) {
      add('link-name', 'serious', 'Links must have discernible text', links[d]);
    }
  }
  if (!(doc.documentElement.getAttribute('lang') || '').trim()) {
    add('html-has-lang', 'serious', '<html> element must have a lang attribute', null);
  }
  if (!(doc.title || '').trim()) {
    add('document-title', 'serious', 'Documents must have <title> element', null);
  }
  var store = __a11yStore.load();
  var scan = { scanId: store.scans.length + 1, url: pageUrl, time: new Date().toISOString(),
    testRunUuid: __a11yParams.thTestRunUuid || null, buildUuid: __a11yParams.thBuildUuid || null,
    method: __a11yParams.method || null, issues: issues };
  store.scans.push(scan);
  __a11yStore.save(store);
  __a11yDone({ success: true, scanId: scan.scanId, url: scan.url, issueCount: issues.length });
} catch (e) {
  __a11yDone({ success: false, error: String(e) });
}
