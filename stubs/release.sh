#!/usr/bin/env bash
# Makes, once, under target/updates, what the stand-in update server (updates/UpdateServer.java beside this
# file) serves and the settings that point the app at it: the server's key and a trust store with its
# certificate, a hosts file for updates.example, a release APK of com.obmevia.bodebot signed with apksigner
# (release.apk, and other.apk signed by another key) and, in www/, the APK and its release.json.
set -euo pipefail
u=$(dirname "$0")/../target/updates
mkdir -p "$u/www" && cd "$u"
[ -f www/release.json ] && exit 0
key() { keytool -genkeypair -keystore "$1.p12" -storepass updates -alias "$1" -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$2" "${@:3}"; }
rm -f ./*.p12
key server updates.example -ext SAN=dns:updates.example
keytool -exportcert -keystore server.p12 -storepass updates -alias server -file server.crt
keytool -importcert -noprompt -keystore trust.p12 -storepass updates -alias server -file server.crt
key release Release
key other Other
echo "127.0.0.1 updates.example localhost" > hosts
cat > AndroidManifest.xml <<END
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.obmevia.bodebot"
    android:versionCode="2" android:versionName="1.0.1">
    <uses-sdk android:minSdkVersion="24" />
    <application android:hasCode="false" />
</manifest>
END
aapt package -f -M AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F unsigned.apk
for k in release other; do
  apksigner sign --ks $k.p12 --ks-pass pass:updates --v4-signing-enabled false --out $k.apk unsigned.apk
done
cp release.apk www/BODEBOT-Android.apk
printf '{"package":"com.obmevia.bodebot","file":"BODEBOT-Android.apk","sha256":"%s","bytes":%s,"versionCode":2,"version":"1.0.1","minSdk":24}\n' \
  "$(sha256sum release.apk | cut -c1-64)" "$(stat -c%s release.apk)" > www/release.json
