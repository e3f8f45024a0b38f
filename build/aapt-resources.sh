#!/usr/bin/env bash
# Makes R (for com.renratro.hekarn, com.renratro.diag.engine and every AAR's package) and the compiled resources
# target/resources.ap_ from src/main/res and the resources of every AAR in target/aar, as the Android build would.
# Debian's aapt is aapt v1: three rewrites of what it can't read are made to the AARs' copies first.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-res
rm -rf "$work"
mkdir -p "$work" "$target/generated-sources/r"
dirs=()
packages=com.renratro.diag.engine
i=0
while IFS= read -r aar; do
  i=$((i + 1))
  d=$work/$i
  mkdir -p "$d"
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  # <id name=".."/> is aapt2's; android:lStar is API 31 (the framework here is API 29); v1 refuses a format on a
  # framework attr, and an attr named twice in one declare-styleable.
  find "$d/res" -path '*/values*' -name '*.xml' | while IFS= read -r f; do
    sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#; s#<attr format="[^"]*" name="(android:[^"]+)"\s*/>#<attr name="\1"/>#g' "$f"
    awk '/<declare-styleable/ { delete seen } /^\s*<attr name="[^"]+"\s*\/>\s*$/ { if (seen[$0]++) next } { print }' "$f" > "$f.tmp"
    mv "$f.tmp" "$f"
  done
  dirs+=(-S "$d/res")
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done < <(find "$target/aar" -name '*.aar' | sort)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${dirs[@]}" "${assets[@]}" -I "$framework" --extra-packages "$packages" -F "$target/resources.ap_"
