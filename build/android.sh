#!/usr/bin/env bash
# Android build step for Maven: unpacks the AARs that the dependency plugin copied,
# puts their classes on the class path (main AARs into target/classes, the test
# runner's into target/android/test-classes) and makes R and the resource package with aapt.
set -euo pipefail
gen=$1 framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
classes=$root/target/classes
mkdir -p "$gen/aar" "$gen/r" "$gen/test-classes" "$classes"
res=() packages=()
for aar in "$gen"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$gen/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  case "$name" in
    androidx.test*) target=$gen/test-classes ;;
    *) target=$classes ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target" -x 'META-INF/*' 2>/dev/null || true
  case "$name" in androidx.test*) continue ;; esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res[@]}" -I "$framework" \
  -J "$gen/r" -F "$gen/resources.ap_" --extra-packages "$extra"
