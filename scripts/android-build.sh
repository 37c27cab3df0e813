#!/usr/bin/env bash
# The Android part of the Maven build (generate-sources): puts the classes of each AAR that
# maven-dependency-plugin copied into <build>/aars onto the class path (<build>/classes), and
# compiles the app's resources and manifest with Debian's aapt into R classes (the app's and
# each library's) and a resource apk, which Robolectric finds through test_config.properties.
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
build="$1"
preview="${2:-false}"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$build/aar" "$build/classes" "$build/generated-sources/r" "$build/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$build"/aars/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$build/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$build/classes"
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  [ -n "$pkg" ] && packages+=("$pkg")
done

extra="$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)"
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
# the preview build (mvn -Ppreview) lays its one overriding value over the app's resources
overlay=()
if [ "$preview" = "true" ]; then overlay=(-S "$root/src/preview/res"); fi

aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${overlay[@]}" -S "$root/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" -I "$framework" "${assets[@]}" \
  -J "$build/generated-sources/r" -F "$build/resources.ap_"

cat > "$build/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$build/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=co.branotec
EOF
