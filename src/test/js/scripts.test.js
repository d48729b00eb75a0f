// The page scripts of src/main/assets/autofill on a small form page in jsdom, with a stand-in for
// the native message object that BrowserAutofill and BrowserPasswords register.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const { JSDOM } = require('jsdom');

const asset = name => fs.readFileSync(`${__dirname}/../../main/assets/autofill/${name}`, 'utf8');
const page = (body, scripts) => {
  const { window } = new JSDOM(`<body>${body}</body>`, { url: 'https://shop.example/checkout', runScripts: 'outside-only' });
  const native = { posted: [], postMessage(text) { this.posted.push(JSON.parse(text)); } };
  window.auroraLoginNative = native;
  scripts.forEach(name => window.eval(asset(name)));
  const send = message => native.onmessage({ data: JSON.stringify(message) });
  return { window, document: window.document, native, send };
};
const origin = 'https://shop.example';
// Values made in the page's realm compare by content.
const same = (actual, expected) => assert.deepStrictEqual(JSON.parse(JSON.stringify(actual)), expected);

test('a form fills its empty fields after prepare, and keeps what was typed', () => {
  const { window, document } = page(`<form>
    <input id="name" autocomplete="name"><input id="email" autocomplete="email" value="typed@example.com">
    <textarea id="street" autocomplete="shipping address-line1"></textarea><input id="zip" autocomplete="postal-code">
    <select id="country" autocomplete="country"><option value="">-</option><option value="SI">Slovenia</option></select>
    <input id="card" autocomplete="cc-number"></form>`, ['autofill.js']);
  document.getElementById('name').focus();
  const prepared = window.AuroraFormFill.prepare({ contact: true, address: true }, origin);
  assert.match(prepared.ticket, /^[0-9]{1,16}$/);
  same([prepared.origin, prepared.keys], [origin, ['name', 'email', 'address-line1', 'postal-code', 'country']]);
  const profile = { 'given-name': 'Ana', 'family-name': 'Novak', email: 'ana@example.com', 'street-address': 'Trg 1\nFloor 2', 'postal-code': '1000', country: 'SI' };
  same(window.AuroraFormFill.fill(profile, prepared.ticket, origin), { filled: 4, changed: true });
  same(['name', 'email', 'street', 'zip', 'country', 'card'].map(id => document.getElementById(id).value),
    ['Ana Novak', 'typed@example.com', 'Trg 1', '1000', 'SI', '']);
  // A ticket is used once.
  same(window.AuroraFormFill.fill(profile, prepared.ticket, origin), { filled: 0, changed: true });
});

test('prepare refuses another origin, a filled or unknown field, autocomplete off and turned-off groups', () => {
  const { window, document } = page(`<form><input id="name" autocomplete="name"><input id="zip" autocomplete="postal-code">
    <input id="other"></form><form autocomplete="off"><input id="off" autocomplete="email"></form>`, ['autofill.js']);
  const prepare = (id, options = { contact: true, address: true }, at = origin) => {
    document.getElementById(id).focus();
    return window.AuroraFormFill.prepare(options, at);
  };
  assert.strictEqual(prepare('name', undefined, 'https://evil.example'), null);
  assert.strictEqual(prepare('other'), null);
  assert.strictEqual(prepare('off'), null);
  assert.strictEqual(prepare('zip', { contact: true, address: false }), null);
  same(prepare('name', { contact: true, address: false }).keys, ['name']);
  document.getElementById('zip').value = '1000';
  const ticket = prepare('name').ticket;
  same(window.AuroraFormFill.fill({ name: 'Ana' }, String(Number(ticket) + 1), origin), { filled: 0, changed: true });
  const again = prepare('name').ticket;
  window.AuroraFormFill.cancel();
  same(window.AuroraFormFill.fill({ name: 'Ana' }, again, origin), { filled: 0, changed: true });
  document.getElementById('name').value = 'typed';
  assert.strictEqual(prepare('name'), null);
});

test('a login form is announced, prepared and filled through the native messages', () => {
  const { document, native, send } = page(`<form><input id="user" type="email"><input id="pass" type="password"></form>
    <input id="search" type="text">`, ['passwords.js', 'passwords-bridge.js']);
  assert.deepStrictEqual(native.posted.shift(), { kind: 'ready' });
  document.getElementById('search').focus();
  document.getElementById('user').focus();
  assert.deepStrictEqual(native.posted.splice(0), [{ kind: 'focus', eligible: false }, { kind: 'focus', eligible: true }]);
  send({ kind: 'availability' });
  assert.deepStrictEqual(native.posted.shift(), { kind: 'focus', eligible: true });
  send({ kind: 'prepare', nonce: 'n1', origin });
  const prepared = native.posted.shift();
  assert.strictEqual(prepared.kind, 'prepared');
  assert.strictEqual(prepared.nonce, 'n1');
  assert.strictEqual(prepared.result.origin, origin);
  assert.match(prepared.result.ticket, /^[0-9]{1,16}$/);
  send({ kind: 'fill', nonce: 'n1', origin, ticket: prepared.result.ticket, username: 'ana@example.com', password: 's3cret' });
  assert.deepStrictEqual(native.posted.shift(), { kind: 'filled', nonce: 'n1', result: true });
  assert.deepStrictEqual([document.getElementById('user').value, document.getElementById('pass').value], ['ana@example.com', 's3cret']);
});

test('a login fill is refused for another origin, a wrong or cancelled ticket and a filled password', () => {
  const { document, native, send } = page(`<form><input id="user" type="text"><input id="pass" type="password"></form>`,
    ['passwords.js', 'passwords-bridge.js']);
  document.getElementById('pass').focus();
  native.posted.length = 0;
  send({ kind: 'prepare', nonce: 'a', origin: 'https://evil.example' });
  assert.deepStrictEqual(native.posted.shift(), { kind: 'prepared', nonce: 'a', result: null });
  const ticket = () => { send({ kind: 'prepare', nonce: 'b', origin }); return native.posted.shift().result.ticket; };
  send({ kind: 'fill', nonce: 'b', ticket: ticket() + '1', username: 'u', password: 'p' });
  assert.strictEqual(native.posted.shift().result, false);
  const cancelled = ticket();
  send({ kind: 'cancel' });
  send({ kind: 'fill', nonce: 'b', ticket: cancelled, username: 'u', password: 'p' });
  assert.strictEqual(native.posted.shift().result, false);
  const stale = ticket();
  document.getElementById('pass').value = 'typed';
  send({ kind: 'fill', nonce: 'b', ticket: stale, username: 'u', password: 'p' });
  assert.strictEqual(native.posted.shift().result, false);
  assert.deepStrictEqual([document.getElementById('user').value, document.getElementById('pass').value], ['', 'typed']);
});
