#!/usr/bin/env bash
# The Android plugin's part of the build, run by Maven before compiling: puts each AAR's classes on
# the class path (test-only AARs beside the tests) and links the app's, Capacitor's and the AARs'
# resources with Debian's aapt into the libraries' R classes and a resource APK for Robolectric.
set -euo pipefail
capacitor=$1
cd "$(dirname "$0")/.."
work=target/aar-unpacked
rm -rf "$work" target/generated-sources/r
mkdir -p "$work" target/classes target/test-classes/com/android/tools target/generated-sources/r
resources=()
packages=com.getcapacitor.android
for aar in target/test-aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  classes=target/test-classes
  [ -f "target/aar/$name.aar" ] && classes=target/classes
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ]; then
    # aapt1 reads neither <id name="x"/> nor core's android:lStar (API 31), which becomes a local attr.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    resources+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$capacitor/res" "${resources[@]}" \
  -A "$capacitor/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package app.newses.resources --extra-packages "$packages" \
  -J target/generated-sources/r -F target/resources.apk
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.apk
android_custom_package=app.newses.resources
PROPERTIES
