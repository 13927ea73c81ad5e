// native-tools.js as MainActivity injects it, in a context with stand-ins for the page's storage,
// the AffordFiles bridge and location: an export's backup comes back whole through an import.
const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const path = require("node:path");
const vm = require("node:vm");

function storage(entries) {
  const map = new Map(Object.entries(entries));
  return {
    get length() { return map.size; },
    key: (index) => [...map.keys()][index],
    getItem: (key) => (map.has(key) ? map.get(key) : null),
    setItem: (key, value) => map.set(key, String(value)),
    clear: () => map.clear(),
    entries: () => Object.fromEntries(map),
  };
}

test("export hands a backup to AffordFiles that import puts back", () => {
  const saved = [];
  const page = { localStorage: storage({ notes: "Grüße", picture: "data:image/png;base64,AA==" }), reloads: 0,
    AffordFiles: { save: (...args) => saved.push(args), error: (message) => assert.fail(message) },
    TextEncoder, btoa, location: { reload: () => page.reloads++ },
    AffordNativeConfig: { id: "affordmonsters", mode: "affordmonsters" } };
  page.window = page;
  vm.createContext(page);
  vm.runInContext(fs.readFileSync(path.join(__dirname, "../../main/assets/native-tools.js"), "utf8"), page);

  page.affordExportLocal();
  const [filename, mime, base64] = saved[0];
  assert.match(filename, /^affordmonsters-sicherung-\d{4}-\d{2}-\d{2}\.json$/);
  assert.strictEqual(mime, "application/json");
  const backup = JSON.parse(Buffer.from(base64, "base64").toString("utf8"));
  assert.deepStrictEqual([backup.format, backup.version, backup.appId], ["affordapps-backup", 1, "affordmonsters"]);

  page.localStorage.clear();
  page.localStorage.setItem("stale", "x");
  page.affordImportLocal(backup);
  assert.deepStrictEqual(page.localStorage.entries(), { notes: "Grüße", picture: "data:image/png;base64,AA==" });
  assert.strictEqual(page.reloads, 1);
});
