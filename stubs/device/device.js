#!/usr/bin/env node
// Stand-in for a mobile device behind the vendor's app grid (an Appium server with an Android device).
// It runs no app: it answers the W3C WebDriver calls that an Appium client and the agent make, and
// logs each request as one JSON line, so a run can read back what reached the device.
//   node device.js [--port P]      port: --port, else DEVICE_STUB_PORT, else 4723 (127.0.0.1)
//   DEVICE_STUB_LOG                request log, JSON lines (default ./device-requests.jsonl)
// Paths are taken with or without the /wd/hub prefix:
//   GET  /status                            ready
//   POST /session                           new session: the requested caps (alwaysMatch + first
//                                           firstMatch) come back, with platformName Android
//   GET  /session/<id>                      the session's caps
//   GET  /session/<id>/screenshot           a small PNG this process draws
//   POST /session/<id>/execute/sync|async   null (scripts, e.g. `browserstack_executor: ...`)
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
      const bar = y < 48;
      row[1 + x * 3] = bar ? 0x30 : 0xee;
      row[2 + x * 3] = bar ? 0x80 : 0xee;
      row[3 + x * 3] = bar ? 0xd0 : 0xee;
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

function route(method, path, body) {
  if (method === 'GET' && path === '/status') {
    return { status: 200, body: { value: { ready: true, message: 'device stand-in ready' } } };
  }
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
  return { status: 200, body: { value: null } };
}

const server = http.createServer((req, res) => {
  let data = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => { data += chunk; });
  req.on('end', () => {
    const path = new URL(req.url, `http://${HOST}`).pathname.replace(/^\/wd\/hub/, '').replace(/\/+$/, '') || '/';
    let body = null;
    try {
      body = data ? JSON.parse(data) : null;
    } catch (e) {
      body = data;
    }
    const reply = route(req.method, path, body);
    const shown = path.endsWith('/screenshot') && reply.status === 200
      ? { value: `<png ${Buffer.from(SCREENSHOT, 'base64').length} bytes>` } : reply.body;
    log({ method: req.method, path, request: body, status: reply.status, response: shown });
    const text = JSON.stringify(reply.body);
    res.writeHead(reply.status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
    res.end(text);
  });
});
server.listen(port, HOST, () => {
  console.log(`device stand-in listening on http://${HOST}:${port}/wd/hub, log ${logFile}`);
});
for (const signal of ['SIGTERM', 'SIGINT']) process.on(signal, () => server.close(() => process.exit(0)));
