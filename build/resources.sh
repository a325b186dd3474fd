#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to target/aar (their classes onto the classpath), then compiles the app's, Capacitor's and
# the AARs' resources with Debian's aapt into target/resources.apk, writes the R classes that
# Capacitor and the AARs use, and tells Robolectric where the apk and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res -S "$CAP/res")
packages=()
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # $1: aar, $2: where its classes go
  local d="${1%.aar}"
  rm -rf "$d" && mkdir -p "$d"
  unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  if [ -d "$d/res" ]; then
    # aapt1 does not know the <id name="x"/> shorthand of newer AARs
    find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
}
for aar in "$T"/aar/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aar-test/*.aar; do unpack "$aar" "$T/test-classes"; done

rm -rf "$T/assets" && mkdir -p "$T/assets"
cp -r src/main/assets/. "$CAP/assets/." "$T/assets/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 22 \
  -M src/main/AndroidManifest.xml "${res[@]}" -A "$T/assets" -I "$FRAMEWORK" \
  -F "$T/resources.apk" -J "$T/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$extra"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=co.uk.ralledex.drivershours
EOF
