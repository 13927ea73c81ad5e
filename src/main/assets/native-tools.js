// Injected by MainActivity after window.AffordNativeConfig ({id, mode}) on bundled pages: backs the
// page's localStorage up through the AffordFiles bridge and puts a backup back.
(function () {
  var config = window.AffordNativeConfig;
  window.affordExportLocal = function () {
    try {
      var data = {};
      for (var index = 0; index < localStorage.length; index++) { var key = localStorage.key(index); data[key] = localStorage.getItem(key); }
      var now = new Date();
      var backup = { format: "affordapps-backup", version: 1, appId: config.id, exportedAt: now.toISOString(), data: data };
      var bytes = new TextEncoder().encode(JSON.stringify(backup)), binary = "";
      for (var at = 0; at < bytes.length; at += 0x8000) binary += String.fromCharCode.apply(null, bytes.subarray(at, at + 0x8000));
      AffordFiles.save(config.id + "-sicherung-" + now.toISOString().slice(0, 10) + ".json", "application/json", btoa(binary));
    } catch (error) { AffordFiles.error(String(error && error.message || error)); }
  };
  window.affordImportLocal = function (backup) {
    localStorage.clear();
    Object.keys(backup.data || {}).forEach(function (key) { localStorage.setItem(key, backup.data[key]); });
    location.reload();
  };
})();
