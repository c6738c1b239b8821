#!/usr/bin/env node
// Stand-in for a mobile device behind the vendor's app grid (an Appium server with an Android device).
// It runs no app: it answers the W3C WebDriver calls that an Appium client and the agent make, and
// logs each request as one JSON line, so a run can read back what reached the device. In an on-device
// (Espresso) run it is the device's terminal, which the app accessibility scan requests reach.
//   node device.js [--port P]      port: --port, else DEVICE_STUB_PORT, else 4723 (127.0.0.1)
//   DEVICE_STUB_LOG                request log, JSON lines (default ./device-requests.jsonl; the tokens
//                                  of a scan command or scan request redacted)
// Paths are taken with or without the /wd/hub prefix:
//   GET  /status                            ready
//   POST /session                           new session: the requested caps (alwaysMatch + first
//                                           firstMatch) come back, with platformName Android
//   GET  /session/<id>                      the session's caps
//   GET  /session/<id>/screenshot           a PNG of the screen it shows (SCREEN below)
//   POST /session/<id>/execute/sync|async   null (scripts, e.g. `browserstack_executor: ...`), except
//                                           `browserstack_executor: {"action":"accessibilityScan",
//                                           "arguments":{...}}`: scans SCREEN (needs arguments.authHeader)
//                                           and records the scan with the issues it found
//   GET  /a11y/scans?session_id=<id>        the scans recorded for that session (also after it ended)
//   GET  /accessibility_info?…              an on-device (Espresso) scan request, as the terminal gets it
//                                           from the host that names it in BStack-Host: scans SCREEN
//                                           (needs auth_token) and records the scan under the query's
//                                           `device`, with its test_uuid, build_uuid and command_name
//   GET  /session/<id>/window/rect, /window/size, /orientation, /source, /contexts, /context
//   DELETE /session/<id>                    ends the session
// Anything else on a known session answers null; unknown sessions answer `invalid session id`.
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const zlib = require('zlib');

const HOST = '127.0.0.1';
const WIDTH = 360;
const HEIGHT = 640;

function option(args, name) {
  const i = args.indexOf(name);
  return i >= 0 && i + 1 < args.length ? args[i + 1] : undefined;
}

const port = Number(option(process.argv, '--port') || process.env.DEVICE_STUB_PORT || 4723);
const logFile = process.env.DEVICE_STUB_LOG || 'device-requests.jsonl';
const sessions = new Map();
const scans = new Map(); // session id -> recorded accessibility scans

// The screen the device shows: what the screenshot draws and what an accessibility scan checks.
// Bounds are [left, top, right, bottom] in pixels; colours are the element's text and background.
const SCREEN = [
  { id: 'toolbar_title', class: 'android.widget.TextView', text: 'Example app', bounds: [0, 0, 304, 48], fg: '#ffffff', bg: '#3080d0' },
  { id: 'menu', class: 'android.widget.ImageButton', clickable: true, bounds: [304, 0, 360, 48], bg: '#3080d0' },
  { id: 'welcome', class: 'android.widget.TextView', text: 'Welcome', bounds: [16, 64, 344, 96], fg: '#202020', bg: '#eeeeee' },
  { id: 'name_input', class: 'android.widget.EditText', clickable: true, bounds: [16, 112, 344, 160], fg: '#202020', bg: '#ffffff' },
  { id: 'ok_button', class: 'android.widget.Button', text: 'OK', clickable: true, bounds: [16, 176, 56, 200], fg: '#ffffff', bg: '#2e7d32' },
  { id: 'logo', class: 'android.widget.ImageView', contentDesc: 'Example logo', bounds: [120, 240, 240, 360], bg: '#f0a030' },
];

function rgb(hex) {
  return [1, 3, 5].map((i) => parseInt(hex.slice(i, i + 2), 16));
}

function luminance(hex) {
  const [r, g, b] = rgb(hex).map((v) => {
    const c = v / 255;
    return c <= 0.03928 ? c / 12.92 : ((c + 0.055) / 1.055) ** 2.4;
  });
  return 0.2126 * r + 0.7152 * g + 0.0722 * b;
}

// The checks a scan runs on each element: text contrast below 4.5:1, an image or input with no
// name (content description, text or hint), a clickable element smaller than 48x48 px.
function scanScreen() {
  const issues = [];
  for (const e of SCREEN) {
    const element = { id: e.id, class: e.class, bounds: e.bounds };
    const [l, t, r, b] = e.bounds;
    if (e.text && e.fg) {
      const [hi, lo] = [luminance(e.fg), luminance(e.bg)].sort((x, y) => y - x);
      const ratio = Math.round(((hi + 0.05) / (lo + 0.05)) * 100) / 100;
      if (ratio < 4.5) {
        issues.push({ ruleId: 'color-contrast', impact: 'serious', element,
          description: `text contrast ${ratio}:1 is below 4.5:1` });
      }
    }
    if (/ImageButton|ImageView|EditText/.test(e.class) && !e.contentDesc && !e.text && !e.hint) {
      issues.push({ ruleId: 'missing-label', impact: 'critical', element,
        description: `${e.class.split('.').pop()} has no content description, text or hint` });
    }
    if (e.clickable && (r - l < 48 || b - t < 48)) {
      issues.push({ ruleId: 'touch-target-size', impact: 'moderate', element,
        description: `touch target ${r - l}x${b - t} px is smaller than 48x48 px` });
    }
  }
  return issues;
}

// A PNG of the device's screen: a grey frame with a coloured bar, drawn row by row.
function screenshotPng() {
  const crcTable = [];
  for (let n = 0; n < 256; n++) {
    let c = n;
    for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
    crcTable[n] = c >>> 0;
  }
  const crc32 = (buf) => {
    let c = 0xffffffff;
    for (const b of buf) c = crcTable[(c ^ b) & 0xff] ^ (c >>> 8);
    return (c ^ 0xffffffff) >>> 0;
  };
  const chunk = (type, data) => {
    const length = Buffer.alloc(4);
    length.writeUInt32BE(data.length);
    const typed = Buffer.concat([Buffer.from(type, 'ascii'), data]);
    const crc = Buffer.alloc(4);
    crc.writeUInt32BE(crc32(typed));
    return Buffer.concat([length, typed, crc]);
  };
  const header = Buffer.alloc(13);
  header.writeUInt32BE(WIDTH, 0);
  header.writeUInt32BE(HEIGHT, 4);
  header[8] = 8; // bit depth
  header[9] = 2; // RGB
  const rows = [];
  for (let y = 0; y < HEIGHT; y++) {
    const row = Buffer.alloc(1 + WIDTH * 3); // filter byte 0, then RGB
    for (let x = 0; x < WIDTH; x++) {
      const shown = SCREEN.filter((e) => x >= e.bounds[0] && x < e.bounds[2] && y >= e.bounds[1] && y < e.bounds[3]).pop();
      const [r, g, b] = shown ? rgb(shown.bg) : [0xee, 0xee, 0xee];
      row[1 + x * 3] = r;
      row[2 + x * 3] = g;
      row[3 + x * 3] = b;
    }
    rows.push(row);
  }
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', header),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(rows))),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}
const SCREENSHOT = screenshotPng().toString('base64');

function log(entry) {
  fs.appendFileSync(logFile, JSON.stringify(Object.assign({ time: new Date().toISOString() }, entry)) + '\n');
}

function w3cError(status, error, message) {
  return { status, body: { value: { error, message, stacktrace: '' } } };
}

function newSession(body) {
  const caps = (body && body.capabilities) || {};
  const requested = Object.assign({}, caps.alwaysMatch || {}, (caps.firstMatch || [])[0] || {});
  const id = crypto.randomUUID();
  const granted = Object.assign({ platformName: 'Android', 'appium:automationName': 'UiAutomator2' }, requested, {
    'appium:deviceScreenSize': `${WIDTH}x${HEIGHT}`,
  });
  sessions.set(id, granted);
  return { status: 200, body: { value: { sessionId: id, capabilities: granted } } };
}

// `browserstack_executor: {"action":"accessibilityScan","arguments":{...}}` on a session: scans the
// screen and records the scan under the session; other scripts answer null.
function execute(id, body) {
  const script = body && typeof body.script === 'string' ? body.script.trim() : '';
  const prefix = 'browserstack_executor:';
  if (!script.startsWith(prefix)) return { status: 200, body: { value: null } };
  let command;
  try {
    command = JSON.parse(script.slice(prefix.length));
  } catch (e) {
    return w3cError(400, 'javascript error', `browserstack_executor: not JSON (${e.message})`);
  }
  if (!command || command.action !== 'accessibilityScan') return { status: 200, body: { value: null } };
  const args = command.arguments || {};
  if (!args.authHeader) return w3cError(401, 'javascript error', 'accessibilityScan: no authHeader (accessibility token)');
  const scan = {
    session_id: id,
    test_run_uuid: args.thTestRunUuid || null,
    build_uuid: args.thBuildUuid || null,
    method: args.method || null,
    trigger: args.trigger || null,
    time: new Date().toISOString(),
    screen: 'main',
    issues: scanScreen(),
  };
  if (!scans.has(id)) scans.set(id, []);
  scans.get(id).push(scan);
  return { status: 200, body: { value: { scanned: true, issues: scan.issues.length } } };
}

// The terminal's scan request of an on-device run: its arguments are the query parameters.
function terminalScan(query) {
  if (!query.get('auth_token')) return { status: 401, body: { error: 'accessibility_info: no auth_token' } };
  const scan = {
    session_id: query.get('device') || '',
    test_run_uuid: query.get('test_uuid') || null,
    build_uuid: query.get('build_uuid') || null,
    hook_run_uuid: query.get('hook_run_uuid') || null,
    method: query.get('command_name') || null,
    time: new Date().toISOString(),
    screen: 'main',
    issues: scanScreen(),
  };
  if (!scans.has(scan.session_id)) scans.set(scan.session_id, []);
  scans.get(scan.session_id).push(scan);
  return { status: 200, body: { value: { scanned: true, test_run_uuid: scan.test_run_uuid, issues: scan.issues.length } } };
}

function route(method, path, body, query) {
  if (method === 'GET' && path === '/status') {
    return { status: 200, body: { value: { ready: true, message: 'device stand-in ready' } } };
  }
  if (method === 'GET' && path === '/a11y/scans') {
    return { status: 200, body: { value: scans.get(query.get('session_id')) || [] } };
  }
  if (method === 'GET' && path === '/accessibility_info') return terminalScan(query);
  if (method === 'POST' && path === '/session') return newSession(body);
  const match = path.match(/^\/session\/([^/]+)(\/.*)?$/);
  if (!match) return w3cError(404, 'unknown command', `${method} ${path}`);
  const [, id, rest = ''] = match;
  const caps = sessions.get(id);
  if (!caps) return w3cError(404, 'invalid session id', `no session ${id}`);
  if (method === 'DELETE' && rest === '') {
    sessions.delete(id);
    return { status: 200, body: { value: null } };
  }
  if (method === 'GET' && rest === '') return { status: 200, body: { value: caps } };
  if (method === 'GET' && rest === '/screenshot') return { status: 200, body: { value: SCREENSHOT } };
  if (method === 'GET' && rest === '/window/rect') {
    return { status: 200, body: { value: { x: 0, y: 0, width: WIDTH, height: HEIGHT } } };
  }
  if (method === 'GET' && rest.startsWith('/window/') && rest.endsWith('/size')) {
    return { status: 200, body: { value: { width: WIDTH, height: HEIGHT } } };
  }
  if (method === 'GET' && rest === '/orientation') return { status: 200, body: { value: 'PORTRAIT' } };
  if (method === 'GET' && rest === '/source') return { status: 200, body: { value: '<hierarchy rotation="0"/>' } };
  if (method === 'GET' && rest === '/contexts') return { status: 200, body: { value: ['NATIVE_APP'] } };
  if (method === 'GET' && rest === '/context') return { status: 200, body: { value: 'NATIVE_APP' } };
  if (method === 'POST' && /^\/execute\/(sync|async)$/.test(rest)) return execute(id, body);
  return { status: 200, body: { value: null } };
}

const server = http.createServer((req, res) => {
  let data = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => { data += chunk; });
  req.on('end', () => {
    const url = new URL(req.url, `http://${HOST}`);
    const path = url.pathname.replace(/^\/wd\/hub/, '').replace(/\/+$/, '') || '/';
    let body = null;
    try {
      body = data ? JSON.parse(data) : null;
    } catch (e) {
      body = data;
    }
    const reply = route(req.method, path, body, url.searchParams);
    const shown = path.endsWith('/screenshot') && reply.status === 200
      ? { value: `<png ${Buffer.from(SCREENSHOT, 'base64').length} bytes>` } : reply.body;
    // the tokens a scan command carries are not written out
    const logged = body && typeof body.script === 'string'
      ? Object.assign({}, body, { script: body.script.replace(/("(?:authHeader|thJwtToken)"\s*:\s*)"[^"]*"/g, '$1"[REDACTED]"') })
      : body;
    const query = url.search ? Object.fromEntries(url.searchParams) : undefined;
    for (const token of ['auth_token', 'th_auth_token']) if (query && query[token]) query[token] = '[REDACTED]';
    log({ method: req.method, path, query, request: logged, status: reply.status, response: shown });
    const text = JSON.stringify(reply.body);
    res.writeHead(reply.status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
    res.end(text);
  });
});
server.listen(port, HOST, () => {
  console.log(`device stand-in listening on http://${HOST}:${port}/wd/hub, log ${logFile}`);
});
for (const signal of ['SIGTERM', 'SIGINT']) process.on(signal, () => server.close(() => process.exit(0)));
