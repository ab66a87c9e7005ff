#!/usr/bin/env bash
# Prepares Android bits Maven can't: AAR classes, merged resources (aapt), R.java,
# and Robolectric's test_config.properties.
# Usage: android-resources.sh <project.basedir> <project.build.directory>
# Expects maven-dependency-plugin to have copied AAR files to <build>/aar/<scope>/*.aar
set -euo pipefail
base=$1; build=$2
manifest=$base/src/main/AndroidManifest.xml
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
ex=$build/aar-exploded
gen=$build/generated-sources/r
apk=$build/$(basename "$base")-resources.ap_
rm -rf "$ex" "$gen"; mkdir -p "$ex" "$gen" "$build/classes" "$build/test-classes"

res_args=(); pkgs=()
for scope_dir in "$build"/aar/*/; do
  scope=$(basename "$scope_dir")
  dest=$build/classes; [ "$scope" = test ] && dest=$build/test-classes
  for aar in "$scope_dir"*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    d=$ex/$name
    unzip -q -o "$aar" -d "$d"
    # AAR code: classes.jar + libs/*.jar, unpacked onto the class path dir
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
    done
    # AAR resources: one -S each; an R class for each library that has resources.
    # androidx.core's attrs clash with support-compat's, so only its R package is kept.
    if [ "$scope" != test ] && [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ]; then
      case "$name" in androidx.core.core-*) ;; *) res_args+=(-S "$d/res") ;; esac
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | { grep -vxF "$app_pkg" || true; } | sort -u | paste -sd: -)
extra_args=(); if [ -n "$extra" ]; then extra_args=(--extra-packages "$extra"); fi
assets=(); if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi

# -S: app first (wins), then each library (overlays); assets go into the apk too
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -J "$gen" -F "$apk" "${extra_args[@]}"

cfg=$build/test-classes/com/android/tools
mkdir -p "$cfg"
{
  echo "android_merged_manifest=$manifest"
  echo "android_resource_apk=$apk"
  echo "android_custom_package=$app_pkg"
} > "$cfg/test_config.properties"
