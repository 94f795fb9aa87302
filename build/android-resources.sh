#!/bin/bash
# Unpacks the AARs that Maven copied (build/pom.xml: copy-aars, copy-test-aars), puts their classes
# on the class paths and makes R for the app, for com.bs.flt.base and for each AAR's package
# with one aapt call (shared build recipe).
set -euo pipefail
base="$1"; target="$2"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/aar-unpacked" "$target/generated-sources/r"
packages="com.bs.flt.base"
resdirs=()
unpack() { # aar, classes dir
  local aar="$1" dir="$target/aar-unpacked/$(basename "$1" .aar)"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
  echo "$dir"
}
for aar in "$target"/aars/*.aar; do
  dir=$(unpack "$aar" "$target/classes")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res"); packages="$packages:$pkg"
  fi
done
for aar in "$target"/test-aars/*.aar; do
  [ -f "$target/aars/$(basename "$aar")" ] || unpack "$aar" "$target/test-aar-classes" > /dev/null
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"
