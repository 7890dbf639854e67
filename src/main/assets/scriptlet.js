/* Scriptlets for cosmetic filter rules: applyScriptlet(name, arg1, ...) */
(function () {
  if (window.applyScriptlet) return;
  function path(chain, create) {
    var parts = chain.split('.'), owner = window;
    for (var i = 0; i < parts.length - 1; i++) {
      if (owner[parts[i]] == null) { if (!create) return null; owner[parts[i]] = {}; }
      owner = owner[parts[i]];
    }
    return { owner: owner, prop: parts[parts.length - 1] };
  }
  function value(v) {
    switch (v) {
      case 'undefined': return undefined;
      case 'null': return null;
      case 'true': return true;
      case 'false': return false;
      case 'noopFunc': return function () {};
      case 'trueFunc': return function () { return true; };
      case 'falseFunc': return function () { return false; };
      case '': return '';
    }
    if (/^\d+$/.test(v)) return parseInt(v, 10);
    return v;
  }
  function abort(chain, onWrite) {
    var p = path(chain, false);
    if (!p) return;
    var err = 'blocked';
    var desc = { configurable: false };
    if (onWrite) { var cur = p.owner[p.prop]; desc.get = function () { return cur; }; desc.set = function () { throw new ReferenceError(err); }; }
    else { desc.get = function () { throw new ReferenceError(err); }; desc.set = function () {}; }
    try { Object.defineProperty(p.owner, p.prop, desc); } catch (e) {}
  }
  function matcher(s) {
    if (!s) return function () { return true; };
    if (s.length > 2 && s[0] === '/' && s[s.length - 1] === '/') { var r = new RegExp(s.slice(1, -1)); return function (t) { return r.test(t); }; }
    return function (t) { return String(t).indexOf(s) >= 0; };
  }
  function noTimer(name, needle) {
    var orig = window[name], m = matcher(needle);
    window[name] = function (fn) { if (m(fn)) return 0; return orig.apply(this, arguments); };
  }
  function onReady(fn) {
    if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', fn); else fn();
  }
  window.applyScriptlet = function (name) {
    var a = Array.prototype.slice.call(arguments, 1);
    switch (name) {
      case 'set-constant': case 'set':
        var p = path(a[0], true), v = value(a[1]);
        try { Object.defineProperty(p.owner, p.prop, { get: function () { return v; }, set: function () {}, configurable: false }); } catch (e) {}
        break;
      case 'abort-on-property-read': case 'aopr': abort(a[0], false); break;
      case 'abort-on-property-write': case 'aopw': abort(a[0], true); break;
      case 'no-setTimeout-if': case 'nostif': noTimer('setTimeout', a[0]); break;
      case 'no-setInterval-if': case 'nosiif': noTimer('setInterval', a[0]); break;
      case 'remove-attr': case 'ra':
        onReady(function () { document.querySelectorAll(a[1] || '[' + a[0] + ']').forEach(function (e) { e.removeAttribute(a[0]); }); });
        break;
      case 'remove-class': case 'rc':
        onReady(function () { document.querySelectorAll(a[1] || '.' + a[0]).forEach(function (e) { e.classList.remove(a[0]); }); });
        break;
    }
  };
})();
