#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) after maven-dependency-plugin:copy put the AARs in
# target/aar/main (the app's) and target/aar/test (test-only). It
#   1. unzips each AAR's classes.jar (and libs/*.jar) into target/classes or target/test-classes;
#   2. runs Debian's aapt (v1) over the app's res plus every AAR's res, against Debian's
#      framework-res.apk, writing R.java for the app and every library package (--extra-packages)
#      and the resource apk that Robolectric loads;
#   3. writes target/android-res/AndroidManifest.xml and com/android/tools/test_config.properties
#      (read by Robolectric).
# Needs bash, unzip, aapt, android-framework-res:  apt-get install -y aapt android-framework-res unzip
set -euo pipefail

B=$(cd "${1:-.}" && pwd)
T=$B/target
APP_PACKAGE=${APP_PACKAGE:-com.ralmeria.app}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_MANIFEST=$B/src/main/AndroidManifest.xml
MANIFEST=$T/android-res/AndroidManifest.xml
GEN=$T/generated-sources/aapt
APK=$T/android-res/resources.ap_
X=$T/aar/x

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "android-prep: '$tool' not found (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing (apt-get install -y android-framework-res)" >&2; exit 1; }

rm -rf "$X" "$GEN" "$T/android-res"
mkdir -p "$X" "$GEN" "$T/android-res" "$T/classes" "$T/test-classes/com/android/tools"

# No manifest merger here: the app's manifest is used as it is.
cp "$APP_MANIFEST" "$MANIFEST"

explode() { # $1 = aar file, $2 = class output dir
  local aar=$1 out=$2 d
  d=$X/$n-$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
  n=$((n+1))
}

n=0
for aar in "$T"/aar/main/*.aar; do explode "$aar" "$T/classes"; done
for aar in "$T"/aar/test/*.aar; do explode "$aar" "$T/test-classes"; done

# aapt v1 (Android 10) does not know two things that these AARs use:
#  - the <id name="..."/> shorthand (savedstate, lifecycle, activity) -> <item name="..." type="id"/>
#  - framework attrs newer than API 29: android:lStar (API 31, in androidx.core's ColorStateListItem) -> dropped
find "$X" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
  -e '/<attr name="android:lStar"[[:space:]]*\/>/d'

RES_ARGS=(-S "$B/src/main/res")
for d in "$X"/*/res; do if [ -d "$d" ]; then RES_ARGS+=(-S "$d"); fi; done
PKGS=$(for m in "$X"/*/AndroidManifest.xml; do grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2; done | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$PKGS" \
  -J "$GEN" -F "$APK"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PACKAGE
EOF

echo "android-prep: $n AARs, $(find "$GEN" -name R.java | wc -l) R classes, $(du -h "$APK" | cut -f1) resource apk"
