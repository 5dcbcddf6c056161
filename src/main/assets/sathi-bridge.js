// The page's half of SathiNative, injected by MainActivity into the own site. It hands the page's
// theme-color to SathiNative.setTheme, and saves downloads of blob: and data: URLs, which exist
// only inside the page, through SathiNative.saveFile. It may be injected twice into one page: the
// first run does the work.
(function () {
  if (window.__sathiBridge) return;
  window.__sathiBridge = true;

  var shown = null;
  function theme() {
    var meta = document.querySelector('meta[name="theme-color"]');
    var colour = meta && meta.getAttribute('content');
    if (colour && colour !== shown) {
      shown = colour;
      SathiNative.setTheme(colour, '');
    }
  }
  theme();
  new MutationObserver(theme).observe(document, {
    subtree: true, childList: true, attributes: true, attributeFilter: ['content']
  });

  function base64(buffer) {
    var bytes = new Uint8Array(buffer), text = '';
    for (var i = 0; i < bytes.length; i += 0x8000) {
      text += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
    }
    return btoa(text);
  }

  // Saves the anchor's file when it is a blob: or data: download, and says whether it did.
  function save(a) {
    if (!a.hasAttribute('download') || !/^(blob|data):/i.test(a.href || '')) return false;
    var name = a.getAttribute('download');
    fetch(a.href).then(function (response) { return response.blob(); }).then(function (blob) {
      return blob.arrayBuffer().then(function (buffer) {
        SathiNative.saveFile(name, blob.type, base64(buffer));
      });
    });
    return true;
  }

  // SathiBridge.download clicks an anchor that is not in the document, so no click event reaches
  // the listener below: the click itself is taken over.
  var click = HTMLAnchorElement.prototype.click;
  HTMLAnchorElement.prototype.click = function () {
    if (!save(this)) click.call(this);
  };
  document.addEventListener('click', function (event) {
    var a = event.target && event.target.closest && event.target.closest('a[download]');
    if (a && save(a)) event.preventDefault();
  }, true);
})();
