#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the androidx AARs' classes into target/classes,
# makes the R classes of the app and of every library package with Debian's aapt, the resource APK,
# and the test_config.properties through which Robolectric finds the manifest and that APK.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
mkdir -p "$T/classes" "$T/aar" "$T/r" "$T/test-classes/com/android/tools"
res=(); pkgs=()
for aar in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    # aapt (Android 10) rejects <id name=".."/> and the framework attribute android:lStar (API 31).
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
        -e 's#android:lStar="[^"]*"##g' {} +
    fi
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
app_res=(); [ -d src/main/res ] && app_res=(-S src/main/res)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^com.dorverio.app$' | paste -sd:)
aapt package -f -m --auto-add-overlay -J "$T/r" -M src/main/AndroidManifest.xml "${app_res[@]}" "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.apk"
javac -nowarn -d "$T/classes" $(find "$T/r" -name '*.java')
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.dorverio.app
PROPS
