#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): puts the AARs' classes on the class paths and builds the
# app's resources with Debian's aapt into the resource APK and library R classes Robolectric reads.
# Usage: tools/android-build.sh <maven target dir>
set -euo pipefail
target=$1
root=$(pwd)
unpacked=$target/aar/unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes"

# unpack <aar> <classes dir>: classes.jar and libs/*.jar exploded into the class dir.
unpack() {
  local name dir
  name=$(basename "$1" .aar)
  dir=$unpacked/$name
  if [ ! -d "$dir" ]; then
    unzip -q -o "$1" -d "$dir"
    # aapt1 rejects <id name=…/> in values; it takes <item type="id" name=…/>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    # android:lStar (API 31) is not in the API-29 framework-res that aapt links against.
    grep -rl 'android:lStar' "$dir/res" 2>/dev/null | xargs -r sed -i -E 's# android:lStar="[^"]*"##; /name="android:lStar"/d' || true
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}

res_args=()
packages=()
for aar in "$target"/aar/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir=$unpacked/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_"
# The committed R.java stays the app's source; public.xml pins the same ids.
rm -f "$gen/org/velvitia/kiosk/R.java"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=org.velvitia.kiosk
EOF
