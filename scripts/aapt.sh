#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes onto target/classes, res beside them),
# links the app's res/ with theirs through Debian's aapt into R.java and target/resources.ap_,
# and writes the config that Robolectric reads to find them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aar-res"
pkgs=()
resdirs=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-res/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      { grep -rlE "<id name=|android:lStar" "$dir/res" || true; } | while read -r f; do
        sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' "$f"
      done
    fi
  fi
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$T/classes"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -d "$T/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" "${assets[@]}" \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.galsario.m360
CFG
