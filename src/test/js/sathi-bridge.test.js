// Runs src/main/assets/sathi-bridge.js twice in one page, with a recording SathiNative and just
// the part of a DOM that the script uses.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const script = fs.readFileSync(path.join(__dirname, '../../main/assets/sathi-bridge.js'), 'utf8');

function page() {
  const calls = [], observers = [], listeners = [], nativeClicks = [];
  const meta = { content: '#112233', getAttribute: () => meta.content };
  class HTMLAnchorElement {
    constructor(href, download) { this.href = href; this.download = download; }
    hasAttribute(name) { return name === 'download' && this.download !== undefined; }
    getAttribute(name) { return name === 'download' ? this.download : null; }
    closest() { return this.download === undefined ? null : this; }
  }
  HTMLAnchorElement.prototype.click = function () { nativeClicks.push(this.href); };
  const window = {
    SathiNative: {
      setTheme: (colour, bar) => calls.push(['setTheme', colour, bar]),
      saveFile: (name, type, data) => calls.push(['saveFile', name, type, data]),
    },
    document: {
      querySelector: (selector) => (selector === 'meta[name="theme-color"]' ? meta : null),
      addEventListener: (type, fn) => listeners.push([type, fn]),
    },
    MutationObserver: class { constructor(fn) { observers.push(fn); } observe() {} },
    HTMLAnchorElement, fetch, btoa, URL, Blob,
  };
  window.window = window;
  const context = vm.createContext(window);
  vm.runInContext(script, context);
  vm.runInContext(script, context);
  const mutate = () => observers.forEach((fn) => fn([]));
  const userClick = (a) => {
    const event = { target: a, prevented: false, preventDefault() { this.prevented = true; } };
    listeners.filter(([type]) => type === 'click').forEach(([, fn]) => fn(event));
    return event.prevented;
  };
  const settle = () => new Promise((resolve) => setTimeout(resolve, 50));
  return { calls, meta, mutate, userClick, settle, nativeClicks, HTMLAnchorElement };
}

test('theme-color goes to setTheme on load and on each change, once per change', () => {
  const p = page();
  p.mutate();
  p.meta.content = '#ffffff';
  p.mutate();
  p.mutate();
  assert.deepStrictEqual(p.calls, [['setTheme', '#112233', ''], ['setTheme', '#ffffff', '']]);
});

test('blob: and data: downloads are saved once; other links click as before', async () => {
  const p = page();
  p.calls.length = 0;
  const blob = URL.createObjectURL(new Blob(['hi'], { type: 'text/plain' }));
  new p.HTMLAnchorElement(blob, '').click();
  assert.strictEqual(p.userClick(new p.HTMLAnchorElement('data:application/pdf;base64,JVBE', 'a.pdf')), true);
  assert.strictEqual(p.userClick(new p.HTMLAnchorElement('https://shop.example.com/a.pdf', 'a.pdf')), false);
  new p.HTMLAnchorElement('https://shop.example.com/', undefined).click();
  await p.settle();
  assert.deepStrictEqual(p.calls, [['saveFile', '', 'text/plain', 'aGk='],
    ['saveFile', 'a.pdf', 'application/pdf', 'JVBE']]);
  assert.deepStrictEqual(p.nativeClicks, ['https://shop.example.com/']);
});
