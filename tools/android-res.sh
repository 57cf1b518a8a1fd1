#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project dir: tools/android-res.sh <build dir>
# 1. Unpacks the AARs that maven-dependency-plugin copied: classes.jar of $T/aar/*.aar into $T/classes,
#    of $T/aar-test/*.aar into $T/test-classes; whole AAR (res/, AndroidManifest.xml) into $T/aar/<name>/.
# 2. aapt: app res + res of every AAR that has some -> R.java (final ids) for the app package, for each
#    such AAR's package and for ads.xiaomi.res; $T/resources.ap_ (binary resources for Robolectric).
# 3. Writes com/android/tools/test_config.properties (read by Robolectric) into $T/test-classes.
set -euo pipefail
T=$(cd "$1" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
  else
    echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1
  fi
fi
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=(ads.xiaomi.res)
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"
  unzip -qq -o "$aar" -d "$d"
  unzip -qq -o "$d/classes.jar" -x 'META-INF/*' -d "$T/classes" 2>/dev/null || [ $? = 11 ]  # 11: jar has only META-INF/
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q;}' "$d/AndroidManifest.xml")")
  fi
done
for aar in "$T"/aar-test/*.aar; do
  unzip -p "$aar" classes.jar > "$T/aar-test/classes.jar"
  unzip -qq -o "$T/aar-test/classes.jar" -x 'META-INF/*' -d "$T/test-classes" 2>/dev/null || [ $? = 11 ]
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.lordavia.djmixer
PROPS
