#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (app) and target/test-aars (test only),
# links src/main/res with every AAR's res in one aapt call, writing R for the app and each
# library package, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
rm -rf "$T/aar-unpacked" && mkdir -p "$T/aar-unpacked" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res_args=() pkgs=()
A="$T/merged-assets" && rm -rf "$A" && mkdir -p "$A"  # the AARs' assets, then the app's, as Android merges them
unpack() { # $1 aar, $2 classes dir
  local d="$T/aar-unpacked/$(basename "$1" .aar)"
  unzip -q -o "$1" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qq -o "$d/classes.jar" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? = 11 ]; fi  # 11: nothing but META-INF
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$A"; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
}
for aar in "$T"/aars/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/test-aars/*.aar; do [ -e "$aar" ] && [ ! -e "$T/aars/$(basename "$aar")" ] && unpack "$aar" "$T/test-classes"; done
cp -r src/main/assets/. "$A"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$A" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$A
android_custom_package=mr.battery.dr
PROPS
