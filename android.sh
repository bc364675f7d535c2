#!/usr/bin/env bash
# Android's part of the build, which Maven has no plugin for: unpacks the AARs that pom.xml copies,
# compiles the app's, Capacitor's and the libraries' res with Debian's aapt into R classes and the
# resource package (with the assets), and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/res" "$t/assets" "$t/generated-sources/aapt"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/res" "$t/assets" "$t/generated-sources/aapt"
res=(-S src/main/res -S "$cap/res") packages=com.getcapacitor.android
for aar in "$t"/aar/*.aar "$t"/test-aar/*.aar; do
  dir=$t/res/$(basename "$aar" .aar)
  out=$t/classes; [[ $aar == */test-aar/* ]] && out=$t/test-classes
  unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  [[ $aar == */test-aar/* ]] && continue
  packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  [ -d "$dir/res" ] || continue
  # Debian's aapt knows API 29 only.
  rm -rf "$dir"/res/*-v3[0-9]*
  find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$dir/res")
done
cp -r "$cap/assets/." src/main/assets/. "$t/assets"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
  -J "$t/generated-sources/aapt" -F "$t/app.ap_"
# The app keeps its own R.java.
rm "$t/generated-sources/aapt/com/obmevia/bodebot/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/app.ap_
android_custom_package=com.obmevia.bodebot
END
