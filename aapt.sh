#!/bin/bash
# Android resource step, run by Maven (exec-maven-plugin, phase generate-sources) from the project dir.
# In:  target/aar/<scope>/*.aar (copied there by maven-dependency-plugin in phase initialize),
#      src/main/AndroidManifest.xml, src/main/res, src/main/assets (optional).
# Out: AAR classes unpacked into target/classes (test-scope AARs: target/test-classes);
#      R.java for the app package, for $1 (extra packages, a.b:c.d) and for every AAR that has an R.txt,
#      in target/generated-sources/r; the resource apk target/resources.ap_; Robolectric's test_config.properties.
set -euo pipefail; shopt -s nullglob
T=$PWD/target; P=${1:-}; S=(); A=()
for aar in "$T"/aar/*/*.aar; do
  d=${aar%.aar}; scope=$(basename "$(dirname "$aar")")
  rm -rf "$d"; unzip -q -o "$aar" -d "$d"; rm "$aar"   # copy-dependencies copies it again next build: no stale AARs
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
  [ "$scope" = test ] && continue
  if [ -d "$d/res" ]; then
    # aapt 1 does not know aapt2's <id name="x"/> shorthand
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    S+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && P+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
[ -d src/main/assets ] && A=(-A src/main/assets)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${A[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "${P#:}" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
