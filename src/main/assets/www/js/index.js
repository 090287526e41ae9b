/*
 * File explorer page: calls the Java plugins through cordova.exec. Every visible label comes from
 * strings.properties (SystemInfoPlugin.getPropertyFile). explorer, network, cloudStorage, settings,
 * info, onResume, addServerFtpLog, progressBar, authDropboxFail, skydriveNetOK and skydriveNetKO
 * are called from Java and must stay global.
 */
var T = {};             // labels
var home = "";          // home folder (getVersion homeDir)
var cur = "";           // folder shown in the explorer
var clip = null;        // {type: "copy"|"cut", parent, name}
var zipSel = {};        // files checked for zip
var binOn = true;       // recycle bin enabled
var dropboxPending = false;
// remote session: type ftp|sftp|dropbox|skydrive, view to go back to, listings, selections
var net = {};

/* ---------- helpers ---------- */
function $(id) { return document.getElementById(id); }
function setText(id, t) { $(id).textContent = t; }
function S(key) {
  var s = T.hasOwnProperty(key) ? T[key] : key;
  for (var i = 1; i < arguments.length; i++) s = s.split("{" + (i - 1) + "}").join(arguments[i]);
  return s;
}
function isTrue(v) { return v === true || v === "true"; }
function yn(v) { return S(isTrue(v) ? "yes" : "no"); }
function isDir(e) { return e.fileType === "folder" || e.fileFolderType === "folder"; }
function typeName(e) { return S(isDir(e) ? "type.folder" : "type.file"); }
function call(service, action, args, ok, ko) {
  cordova.exec(function (r) {
    if (typeof r === "string") { try { r = JSON.parse(r); } catch (e) { /* plain string answer */ } }
    if (ok) ok(r == null ? {} : r);
  }, function (e) {
    if (ko) ko(e);
    else msg(S("err.action", action) + (e ? " (" + (typeof e === "object" ? JSON.stringify(e) : e) + ")" : ""), true);
  }, service, action, args);
}
function fx(a, args, ok, ko) { call("FileExplorerPlugin", a, args, ok, ko); }
function np(a, args, ok, ko) { call("NetworkPlugin", a, args, ok, ko); }
function si(a, args, ok, ko) { call("SystemInfoPlugin", a, args, ok, ko); }

function el(tag, cls, label, click) {
  var e = document.createElement(tag);
  if (cls) e.className = cls;
  if (label != null) e.appendChild(document.createTextNode(label));
  if (click) e.onclick = click;
  return e;
}
function btn(key, click, warn) { return el("button", warn ? "small warn" : "small", S(key), click); }
function entries(o, prefix) {
  var a = [];
  for (var i = 0; o && o[prefix + i]; i++) a.push(o[prefix + i]);
  return a;
}
// fills list id with row(e) for each entry, or an "empty" line
function fill(id, a, row, emptyKey) {
  var list = $(id);
  list.innerHTML = "";
  if (!a.length) list.appendChild(el("li", "empty", S(emptyKey || "ex.empty")));
  for (var i = 0; i < a.length; i++) list.appendChild(row(a[i]));
}
// list row: name link (folders end in "/") and a meta line
function row(e, label, click, meta) {
  var li = el("li", isDir(e) ? "dir" : "file");
  li.appendChild(el("a", "name", label + (isDir(e) ? "/" : ""), click));
  li.appendChild(el("div", "meta", meta));
  return li;
}
function bytes(n) {
  n = Number(n) || 0;
  if (n < 1024) return S("size.b", n);
  var u = ["size.kb", "size.mb", "size.gb"], i = 0;
  for (n /= 1024; n >= 1024 && i < 2; i++) n /= 1024;
  return S(u[i], n.toFixed(1));
}
function sizeOf(e) { return isDir(e) ? S("size.items", e.fileLenght) : bytes(e.fileLenght); }
function parentOf(p) {
  p = String(p).replace(/\/+$/, "");
  var i = p.lastIndexOf("/");
  return i <= 0 ? "/" : p.substring(0, i);
}
function join(dir, name) { return dir.charAt(dir.length - 1) === "/" ? dir + name : dir + "/" + name; }
function nameOk(n) {
  if (n && !/\//.test(n) && n !== "." && n !== "..") return true;
  err("err.badName");
  return false;
}
function msg(t, isErr) {
  var m = $("msg");
  m.textContent = t || "";
  m.className = isErr ? "err" : "ok";
  m.style.display = t ? "block" : "none";
}
function err(key) { msg(S(key), true); }
function result(r, okKey, existsKey) {
  var v = r && r.retval;
  if (v === "0") msg(S(okKey));
  else msg(S(v === "2" && existsKey ? existsKey : "err.failed"), true);
  return v === "0";
}
function show(view) {
  var v = document.querySelectorAll(".view");
  for (var i = 0; i < v.length; i++) v[i].className = "view";
  $(view).className = "view on";
  setText("title", S("title." + view));
  msg("");
  window.scrollTo(0, 0);
}

/* dialog. value null = no input; opts {ok, cancel (false = hidden), onCancel} */
var dlg = null;
function ask(t, value, onOk, opts) {
  opts = opts || {};
  dlg = { ok: onOk, cancel: opts.onCancel };
  setText("dlgText", t);
  var i = $("dlgIn");
  i.style.display = value == null ? "none" : "block";
  i.value = value == null ? "" : value;
  setText("dlgOk", S(opts.ok || "btn.ok"));
  setText("dlgCancel", S(opts.cancel || "btn.cancel"));
  $("dlgCancel").style.display = opts.cancel === false ? "none" : "";
  $("dlg").style.display = "block";
  if (value != null) i.focus();
}
function dlgEnd(ok) {
  $("dlg").style.display = "none";
  var d = dlg || {}, f = ok ? d.ok : d.cancel;
  dlg = null;
  if (f) f($("dlgIn").value);
}
function tell(t) { ask(t, null, null, { cancel: false }); }

/* ---------- start ---------- */
function applyLabels(data) {
  var lines = String(data || "").split(/\r?\n/);
  for (var i = 0; i < lines.length; i++) {
    var l = lines[i].replace(/^\s+/, ""), p = l.indexOf("=");
    if (p > 0 && l.charAt(0) !== "#" && l.charAt(0) !== "!")
      T[l.substring(0, p).replace(/\s+$/, "")] = l.substring(p + 1).replace(/^\s+/, "").replace(/\\n/g, "\n");
  }
  var a = document.querySelectorAll("[data-s]");
  for (i = 0; i < a.length; i++) a[i].textContent = S(a[i].getAttribute("data-s"));
  document.title = S("app.title");
  $("seValue").placeholder = S("se.placeholder");
}
function bind() {
  var h = {
    exUp: function () { openDir(parentOf(cur)); }, exHome: explorer, exRefresh: refresh,
    exNewFile: function () { newItem("file"); }, exNewDir: function () { newItem("folder"); },
    exPaste: paste, exZip: zipSelected, exSearch: searchView, exBin: binView,
    seGo: doSearch, seBack: function () { show("vExplorer"); },
    binEmpty: emptyBin, binBack: function () { show("vExplorer"); refresh(); },
    srvStart: startServer, srvStop: function () { np("closeServerFtp", [], serverState); },
    srvClear: function () { setText("srvLog", ""); }, clGo: connectClient,
    cDropbox: connectDropbox, cSkydrive: connectSkydrive, cSugar: connectSugarsync,
    trClose: disconnect, trUpload: upload, trDownload: download,
    locUp: function () { loadLocal(parentOf(net.local.folder)); },
    locRefresh: function () { loadLocal(net.local.folder); },
    remUp: remoteUp, remRefresh: remoteRefresh, remNewDir: remoteNewFolder,
    stCheck: checkHome, stSave: saveSettings,
    inAdv: function () { si("startAdv", [], function () { msg(S("in.advStarted")); }); },
    dlgOk: function () { dlgEnd(true); }, dlgCancel: function () { dlgEnd(false); },
    msg: function () { msg(""); }
  };
  for (var id in h) $(id).onclick = h[id];
  $("clProto").onchange = protoChanged;
  $("dlgIn").onkeydown = function (e) { if (e.keyCode === 13) dlgEnd(true); };
}
document.addEventListener("deviceready", function () {
  bind();
  si("getPropertyFile", ["strings.properties"], function (r) { applyLabels(r.data); explorer(); },
    function () { applyLabels(""); explorer(); });
}, false);

/* ---------- explorer ---------- */
function explorer() {
  show("vExplorer");
  si("getVersion", [], function (v) {
    if (v.homeDir) home = v.homeDir;
    binOn = isTrue(v.enableBin);
    loadHome();
  }, loadHome);
}
function loadHome() {
  fx("getDirRootContent", [], function (r) {
    var a = entries(r, "file");
    cur = home || (a.length ? parentOf(a[0].fileNameAbsolute) : "/");
    drawExplorer(r);
  });
  binCount();
}
function openDir(path) {
  fx("getDirContent", ["explorer", path], function (r) { cur = r.folder || path; drawExplorer(r); });
}
function refresh() { if (cur) openDir(cur); else loadHome(); }
function drawExplorer(r) {
  zipSel = {};
  setText("exPath", cur + (r.folderAttribute ? "  [" + r.folderAttribute + "]" : ""));
  setText("exCount", S("ex.count", r.directoryLenght || 0, r.fileLenght || 0));
  $("exUp").disabled = cur === "/";
  fill("exList", entries(r, "file"), exRow);
  tools();
}
function tools() {
  var n = 0;
  for (var k in zipSel) n++;
  setText("exZip", S("btn.zip", n));
  $("exZip").disabled = !n;
  setText("exPaste", clip ? S("btn.pasteName", clip.name) : S("btn.paste"));
  $("exPaste").disabled = !clip;
}
function exRow(e) {
  var dir = isDir(e), path = e.fileNameAbsolute;
  var li = row(e, e.fileName, function () { if (dir) openDir(path); else fx("openFile", [path]); },
    typeName(e) + " - " + sizeOf(e) + " - " + (e.fileAttribute || "") + (e.link ? " - " + S("ex.link", e.link) : ""));
  if (!dir) {
    var cb = el("input");
    cb.type = "checkbox";
    cb.title = S("ex.selectZip");
    cb.onchange = function () { if (cb.checked) zipSel[path] = 1; else delete zipSel[path]; tools(); };
    li.insertBefore(cb, li.firstChild);
  }
  var acts = el("div", "acts");
  acts.style.display = "none";
  acts.appendChild(btn("btn.details", function () { details(path); }));
  acts.appendChild(btn("btn.rename", function () { renameItem(e); }));
  acts.appendChild(btn("btn.copy", function () { setClip("copy", e); }));
  acts.appendChild(btn("btn.cut", function () { setClip("cut", e); }));
  if (!dir) acts.appendChild(btn("btn.email", function () { fx("email", [path]); }));
  if (!dir && /\.zip$/i.test(e.fileName))
    acts.appendChild(btn("btn.unzip", function () { fx("unzip", [path], function (r) { result(r, "ok.unzip"); refresh(); }); }));
  acts.appendChild(btn("btn.delete", function () { deleteItem(e); }, true));
  li.insertBefore(el("button", "small more", S("btn.actions"), function () {
    acts.style.display = acts.style.display === "none" ? "block" : "none";
  }), li.firstChild);
  li.appendChild(acts);
  return li;
}
function details(path) {
  fx("getDetailsContent", [path], function (d) {
    tell([S("d.name", d.fileName), S("d.path", d.fileNameAbsolute), d.link ? S("d.link", d.link) : null,
      S("d.type", typeName(d)), S("d.size", sizeOf(d)), S("d.modified", d.lastModified), S("d.read", yn(d.canRead)),
      S("d.write", yn(d.canWrite)), S("d.hidden", yn(d.isHidden))].join("\n").replace(/\n\n/, "\n"));
  });
}
function renameItem(e) {
  ask(S("ask.rename", e.fileName), e.fileName, function (n) {
    if (n === e.fileName || !nameOk(n)) return;
    fx("renameFileFolder", [parentOf(e.fileNameAbsolute), e.fileName, n], function (r) {
      if (result(r, "ok.rename", "err.exists")) refresh();
    });
  });
}
function deleteItem(e) {
  ask(S(binOn ? "ask.deleteBin" : "ask.delete", e.fileName), null, function () {
    fx("eraseFileFolder", [e.fileNameAbsolute], function (r) { result(r, "ok.delete"); refresh(); binCount(); });
  }, { ok: "btn.delete" });
}
function newItem(type) {
  ask(S(type === "file" ? "ask.newFile" : "ask.newFolder"), "", function (n) {
    if (nameOk(n)) fx("newFileFolder", [cur, type, n], function (r) { if (result(r, "ok.created", "err.exists")) refresh(); });
  });
}
function setClip(type, e) {
  clip = { type: type, parent: parentOf(e.fileNameAbsolute), name: e.fileName };
  msg(S(type === "copy" ? "ok.copied" : "ok.cut", e.fileName));
  tools();
}
function paste() {
  if (!clip) return;
  var c = clip, source = join(c.parent, c.name), dest = join(cur, c.name);
  if (cur === source || cur.indexOf(source + "/") === 0) { err("err.inside"); return; }
  fx("listFilesSourceDest", [c.type, c.parent, cur, c.name], function (r) {
    if (r.retval !== "0") { msg(S(r.retval === "3" ? "err.notFound" : "err.failed"), true); return; }
    var ops = entries(r, "operationfile"), clash = [], free = [];
    if (!ops.length) {
      if (dest === source) { msg(S("paste.nothing")); return; }
      ops = [{ operationType: c.type, sourcePath: source, destPath: dest }]; // an empty folder
    }
    for (var i = 0; i < ops.length; i++) (isTrue(ops[i].destIsPresent) ? clash : free).push(ops[i]);
    // pasteFileFolder once per planned entry, one after the other
    var run = function (list) {
      var n = 0, bad = 0;
      var next = function () {
        if (n < list.length) {
          var o = list[n++];
          msg(S("paste.progress", n, list.length));
          fx("pasteFileFolder", [o.operationType, o.sourcePath, o.destPath], function (x) {
            if (x.retval !== "0") bad++;
            next();
          }, function () { bad++; next(); });
          return;
        }
        if (c.type === "cut" && !bad && list === ops) {
          clip = null;
          // a folder's files were moved one by one: remove the emptied source folder
          if (ops[0].sourcePath !== source) fx("eraseFileFolder", [source], binCount);
        }
        if (bad) msg(S("paste.failed", bad, list.length), true); else msg(S("paste.done", list.length));
        refresh();
      };
      next();
    };
    if (!clash.length) { run(ops); return; }
    var names = [];
    for (i = 0; i < clash.length; i++) names.push(clash[i].destPath);
    ask(S("ask.overwrite", clash.length, names.join("\n")), null, function () { run(ops); },
      { ok: "btn.replace", cancel: "btn.skip", onCancel: function () { run(free); } });
  });
}
function zipSelected() {
  var files = [];
  for (var k in zipSel) files.push(k);
  ask(S("ask.zipName", files.length), "archive", function (n) {
    n = n.replace(/\.zip$/i, "");
    if (nameOk(n)) fx("zip", [files.join(";"), cur, n], function (r) { if (r.retval === "0") msg(S("ok.zip", n + ".zip")); else err("err.failed"); refresh(); });
  });
}

/* ---------- search ---------- */
function searchView() {
  show("vSearch");
  $("seFolder").value = cur;
  setText("seCount", "");
  $("seList").innerHTML = "";
}
function doSearch() {
  var f = $("seFilter").value, v = $("seValue").value;
  if (!v) { err("err.searchValue"); return; }
  if (f >= 4 && f <= 6 && !/^\d{4}\/\d{2}\/\d{2}$/.test(v)) { err("err.date"); return; }
  setText("seCount", S("se.running"));
  $("seList").innerHTML = "";
  fx("search", [$("seFolder").value, f, v], function (r) {
    var a = entries(r, "file");
    setText("seCount", S("se.found", a.length));
    fill("seList", a, function (e) {
      var p = e.fileNameAbsolute;
      return row(e, p, function () {
        if (isDir(e)) { show("vExplorer"); openDir(p); } else fx("openFile", [p]);
      }, sizeOf(e) + " - " + (e.lastModified || ""));
    });
  });
}

/* ---------- recycle bin ---------- */
function binCount() {
  fx("countFileRecycleBin", [], function (r) { setText("exBin", S("btn.bin", r.countFile || 0)); },
    function () { setText("exBin", S("btn.bin", "?")); });
}
function binView() { show("vBin"); loadBin(); }
function loadBin() {
  fx("recycleBinList", [], function (r) {
    var a = entries(r, "operationfile");
    setText("binCount", S("bin.count", a.length));
    setText("exBin", S("btn.bin", a.length));
    $("binEmpty").disabled = !a.length;
    fill("binList", a, binRow, "bin.empty");
  });
}
function binRow(e) {
  var id = String(e.id), li = el("li", isDir(e) ? "dir" : "file");
  li.appendChild(el("div", "name", e.path));
  li.appendChild(el("div", "meta", typeName(e) + " - " + bytes(e.fileFolderLength) + " - " +
    S("bin.deleted", e.dateDeleted) + (isTrue(e.isPresent) ? " - " + S("bin.present") : "")));
  li.appendChild(btn("btn.restore", function () {
    var go = function () { fx("restoreFileRecycleBin", [id], function (x) { result(x, "ok.restore"); loadBin(); }); };
    if (isTrue(e.isPresent)) ask(S("ask.restoreOver", e.path), null, go, { ok: "btn.replace" }); else go();
  }));
  li.appendChild(btn("btn.remove", function () {
    ask(S("ask.removeBin", e.path), null, function () {
      fx("removeElementRecycleBin", [id], function (x) { result(x, "ok.removed"); loadBin(); });
    }, { ok: "btn.remove" });
  }, true));
  return li;
}
function emptyBin() {
  ask(S("ask.emptyBin"), null, function () {
    fx("emptyRecycleBin", [], function (r) { result(r, "ok.binEmptied"); loadBin(); });
  }, { ok: "btn.emptyBin" });
}

/* ---------- network: FTP server on the device ---------- */
function network() {
  show("vNetwork");
  setText("srvState", S("srv.stopped"));
  si("getVersion", [], function (v) { setText("srvIp", v.ip || S("srv.noIp")); });
}
function startServer() {
  var port = $("srvPort").value;
  if (!/^\d+$/.test(port)) { err("err.port"); return; }
  np("openServerFtp", [port, $("srvUser").value, $("srvPwd").value], serverState);
}
function serverState(r) {
  setText("srvState", isTrue(r.serverFtpActive) ?
    S("srv.running", $("srvIp").textContent, $("srvPort").value) : S("srv.stopped"));
}
function addServerFtpLog(t) {
  var log = $("srvLog");
  log.textContent = (log.textContent + t + "\n").slice(-20000);
  log.scrollTop = log.scrollHeight;
}

/* ---------- network: FTP / SFTP client ---------- */
function protoChanged() {
  var sftp = $("clProto").value === "sftp", port = $("clPort");
  $("clActiveRow").style.display = sftp ? "none" : "block";
  if (port.value === (sftp ? "21" : "22")) port.value = sftp ? "22" : "21";
}
function connectClient() {
  var sftp = $("clProto").value === "sftp", host = $("clHost").value, port = $("clPort").value;
  var user = $("clUser").value, pwd = $("clPwd").value;
  if (!host) { err("err.host"); return; }
  if (!/^\d+$/.test(port)) { err("err.port"); return; }
  msg(S("net.connecting", host));
  var done = function (r) {
    if (!isTrue(r.clientConnected)) { msg(S("err.connect", r.errorMessage || ""), true); return; }
    startTransfer(sftp ? "sftp" : "ftp", "vNetwork", S(sftp ? "f.sftp" : "f.ftp") + " " + host);
    drawLocal(r.fileSystemFiles || {});
    drawRemote(r.ftpFiles || {});
  };
  if (sftp) np("connectSFtp", [host, port, user, pwd], done);
  else np("connectFtp", [host, port, $("clActive").checked ? "true" : "false", user, pwd], done);
}

/* ---------- two panes: local and remote ---------- */
function startTransfer(type, from, what) {
  net = { type: type, from: from, local: { folder: home }, remote: null, selLocal: null, selRemote: null };
  show("vTransfer");
  setText("trWhat", what);
  setText("progress", "");
}
function markSel(id, e) {
  var li = $(id).getElementsByTagName("li");
  for (var i = 0; i < li.length; i++)
    li[i].className = li[i].className.replace(" sel", "") + (li[i].entry === e ? " sel" : "");
}
function loadLocal(path) { fx("getDirContent", ["local", path], drawLocal); }
function drawLocal(r) {
  r.folder = r.folder || home;
  net.local = r;
  net.selLocal = null;
  setText("locPath", r.folder);
  $("locUp").disabled = r.folder === "/";
  fill("locList", entries(r, "file"), function (e) {
    var li = row(e, e.fileName, function () {
      if (isDir(e)) loadLocal(e.fileNameAbsolute);
      else { net.selLocal = e; markSel("locList", e); msg(S("tr.selLocal", e.fileName)); }
    }, sizeOf(e));
    li.entry = e;
    return li;
  });
}
// physical path of the remote folder: SkyDrive addresses items by id, the others by path
function remotePhys() { return net.type === "skydrive" ? net.remote.id : net.remote.folder; }
function openRemote(id, path, phys) {
  np("getDirContent", [id, path, phys], function (r) {
    if (isTrue(r.clientConnected)) drawRemote(r.ftpFiles || {}); else err("err.lost");
  });
}
function drawRemote(f) {
  f.folder = f.folder || "/";
  net.remote = f;
  net.selRemote = null;
  setText("remPath", f.folder);
  $("remUp").disabled = f.folder === "/";
  var a = entries(f, "file"), shown = [];
  for (var i = 0; i < a.length; i++) if (a[i].fileName !== "." && a[i].fileName !== "..") shown.push(a[i]);
  fill("remList", shown, function (e) {
    // remote folder sizes are not item counts (FTP gives bytes)
    var li = row(e, e.fileName, function () {
      if (isDir(e)) openRemote(e.id, e.fileNameAbsolute, e.id);
      else { net.selRemote = e; markSel("remList", e); msg(S("tr.selRemote", e.fileName)); }
    }, isDir(e) ? typeName(e) : sizeOf(e)), b = el("span", "more");
    b.appendChild(btn("btn.rename", function () { remoteRename(e); }));
    b.appendChild(btn("btn.delete", function () { remoteDelete(e); }, true));
    li.insertBefore(b, li.firstChild);
    li.entry = e;
    return li;
  });
}
function remoteUp() {
  var f = net.remote, p = parentOf(f.folder);
  if (p === "/") openRemote("idmain", "/", "/");
  else if (net.type === "skydrive") openRemote(f.parentid, p, f.parentid);
  else openRemote(p, p, p);
}
function remoteRefresh() { openRemote(net.remote.id || "idmain", net.remote.folder, remotePhys()); }
function remoteNewFolder() {
  ask(S("ask.newFolder"), "", function (n) {
    if (nameOk(n)) np("newFileFolder", [net.remote.folder, n, remotePhys()], function (r) {
      if (result(r, "ok.created")) remoteRefresh();
    });
  });
}
function remoteRename(e) {
  ask(S("ask.rename", e.fileName), e.fileName, function (n) {
    if (n !== e.fileName && nameOk(n)) np("rename", [net.remote.folder, e.fileName, n, e.id], function (r) {
      if (result(r, "ok.rename")) remoteRefresh();
    });
  });
}
function remoteDelete(e) {
  ask(S("ask.deleteRemote", e.fileName), null, function () {
    np("eraseFileFolder", [e.id], function (r) { result(r, "ok.delete"); remoteRefresh(); });
  }, { ok: "btn.delete" });
}
function upload() {
  var e = net.selLocal;
  if (!e) { err("err.selLocal"); return; }
  progressBar("0 %");
  msg(S("tr.uploading", e.fileName));
  np("upload", [e.fileNameAbsolute, net.remote.folder, remotePhys()], function (r) {
    if (result(r, "ok.upload")) progressBar("100 %");
    remoteRefresh();
  });
}
function download() {
  var e = net.selRemote;
  if (!e) { err("err.selRemote"); return; }
  progressBar("0 %");
  msg(S("tr.downloading", e.fileName));
  np("download", [net.local.folder, e.fileNameAbsolute, e.id], function (r) {
    if (result(r, "ok.download")) progressBar("100 %");
    loadLocal(net.local.folder);
  });
}
function disconnect() {
  var back = function () { show(net.from); msg(S("ok.disconnected")); };
  np("disconnect", [], back, back);
}
function progressBar(t) { setText("progress", t); }

/* ---------- cloud storage ---------- */
function cloudStorage() { show("vCloud"); cloudState(""); }
function cloudState(t, err) {
  setText("cloudState", t);
  $("cloudState").className = err ? "errText" : "";
}
function cloudList(type, name) {
  var fail = function () { cloudState(S("cloud.failed", name), true); };
  np("getDirContent", ["idmain", "/", "/"], function (r) {
    if (!isTrue(r.clientConnected)) { fail(); return; }
    startTransfer(type, "vCloud", name);
    drawRemote(r.ftpFiles || {});
    loadLocal(home);
  }, fail);
}
function connectDropbox() {
  cloudState(S("cloud.connecting", S("btn.dropbox")));
  np("connectDropBox", [], function (r) {
    if (!("clientConnected" in Object(r))) return; // a failure arrives through authDropboxFail()
    if (isTrue(r.clientConnected)) cloudList("dropbox", S("btn.dropbox"));
    else { dropboxPending = true; cloudState(S("cloud.dbPending")); }
  }, authDropboxFail);
}
function onResume() {
  if (!dropboxPending) return;
  dropboxPending = false;
  np("finishAuthDropBox", [], function () { cloudList("dropbox", S("btn.dropbox")); }, authDropboxFail);
}
function authDropboxFail() { dropboxPending = false; cloudState(S("cloud.failed", S("btn.dropbox")), true); }
function connectSkydrive() {
  cloudState(S("cloud.connecting", S("btn.skydrive")));
  // the plugin answers only after the sign-in; the outcome comes through skydriveNetOK/KO
  np("connectSkyDrive", [], null, skydriveNetKO);
}
function skydriveNetOK() { cloudList("skydrive", S("btn.skydrive")); }
function skydriveNetKO() { cloudState(S("cloud.failed", S("btn.skydrive")), true); }
function connectSugarsync() {
  np("connectSugarSync", [], function () { cloudState(S("cloud.sugarOk")); },
    function () { cloudState(S("cloud.failed", S("btn.sugarsync")), true); });
}

/* ---------- settings ---------- */
function settings(h, enbin, maxbinbytes, maxbinfiles) {
  show("vSettings");
  $("stHome").value = h;
  $("stBin").checked = binOn = isTrue(enbin);
  $("stBytes").value = maxbinbytes;
  $("stFiles").value = maxbinfiles;
}
function checkHome() {
  fx("checkdir", [$("stHome").value], function (r) {
    if (r.retval === "0") msg(S("ok.dir")); else err("err.dir");
  });
}
function saveSettings() {
  var path = $("stHome").value, on = $("stBin").checked, b = $("stBytes").value, f = $("stFiles").value;
  if (!/^\d+$/.test(b) || !/^\d+$/.test(f)) { err("err.number"); return; }
  var go = function () {
    fx("saveSettings", [path, on ? "true" : "false", b, f], function (r) {
      if (r.retval !== "0") { err("err.dir"); return; }
      home = path;
      binOn = on;
      msg(S("ok.saved"));
    });
  };
  if (binOn && !on) ask(S("ask.binOff"), null, go); else go();
}

/* ---------- info ---------- */
function info(version, date) {
  show("vInfo");
  si("getVersion", [], function (v) { infoRows(version, date, v); }, function () { infoRows(version, date, {}); });
}
function infoRows(version, date, v) {
  var t = $("inTable"), rows = [["in.app", version], ["in.release", date],
    ["in.version", String(v.version || "").replace(/<[^>]*>/g, "")], ["in.date", v.date], ["in.language", v.language],
    ["in.home", v.homeDir], ["in.bin", yn(v.enableBin)], ["in.ip", v.ip || S("srv.noIp")]];
  t.innerHTML = "";
  for (var i = 0; i < rows.length; i++) {
    var tr = el("tr");
    tr.appendChild(el("td", "", S(rows[i][0])));
    tr.appendChild(el("td", "", rows[i][1] || ""));
    t.appendChild(tr);
  }
}
