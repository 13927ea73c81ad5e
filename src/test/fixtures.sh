#!/usr/bin/env bash
# Test fixtures, made anew at each build in target/fixtures: the test hub's TLS key for hub.example
# (also the tests' trust store), an update signing key, and the update APK (src/test/update) signed with it.
# Also the classes of the androidx.test:monitor AAR, which Robolectric needs on the test class path.
set -euo pipefail
out=target/fixtures
rm -rf "$out" && mkdir -p "$out"
key() { keytool -genkeypair -noprompt -storetype PKCS12 -keystore "$out/$1.p12" -storepass fixtures -alias "$1" -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$2" "${@:3}"; }
key hub hub.example -ext SAN=dns:hub.example
key signer AffordMonsters
aapt package -f -M src/test/update/AndroidManifest.xml -I "$1" -F "$out/update.apk"
jarsigner -keystore "$out/signer.p12" -storepass fixtures "$out/update.apk" signer >/dev/null
(cd target/monitor && jar xf monitor.aar classes.jar)
