#!/bin/bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs to target/aar*.
#  1. unzips each AAR, then its classes.jar and libs/*.jar into target/classes (test-only AARs: target/test-classes);
#     META-INF is kept: Kotlin needs META-INF/*.kotlin_module to see top-level functions (edit {}, workDataOf)
#  2. runs Debian's aapt: R.java for the app, its other packages and every library that has resources, and a resource apk
#  3. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
base=$1 out=$2 pkg=$3 own=$4 # own: other packages of the app that use R, colon-separated
fw=/usr/share/android-framework-res/framework-res.apk

unjar() { # dir-with-.aar-files target-dir: unzip each x.aar to x/, then its jars into target-dir
  mkdir -p "$2"
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    d="${a%.aar}/"
    rm -rf "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
  return 0
}
unjar "$out/aar" "$out/classes"
unjar "$out/aar-test" "$out/test-classes"

res=(-S "$base/src/main/res")
pkgs=("$own")
for d in "$out"/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2-only syntax that aapt v1 refuses: a format on a framework attr in a declare-styleable,
    # and <id name="x"/> (aapt v1 wants <item type="id" name="x"/>)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g' {} +
    # aapt v1 wants an id defined before "@id/x" refers to it in the same file (forward refs): make refs "@+id/x"
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

# src/main/assets (the static database) goes into the resource apk, where Robolectric's AssetManager finds it
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi

mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" -I "$fw" \
  -J "$out/generated-sources/r" --extra-packages "$extra" \
  -F "$out/resources.apk"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_custom_package=$pkg
PROPS
