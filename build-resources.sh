#!/bin/bash
# Unpacks the AAR dependencies and compiles the Android resources with aapt (v1).
# Run by exec-maven-plugin in the generate-sources phase, from ${project.basedir}.
#
# in : target/aar/<scope>/<groupId>.<artifactId>.aar   (maven-dependency-plugin copy-dependencies)
#      src/main/AndroidManifest.xml, src/main/res, src/main/assets
# out: target/classes/          classes.jar (+ libs/*.jar) of the compile/runtime-scope AARs
#      target/test-classes/     classes.jar of the test-scope AARs (androidx.test:monitor, ...)
#      target/generated-sources/r/   R.java for solvelix.com and for every AAR package with an R.txt
#      target/resources.ap_     resources APK: binary manifest, resources.arsc, res/, assets/
set -euo pipefail
shopt -s nullglob

FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
ROOT=$PWD
AARS=$ROOT/target/aar
WORK=$ROOT/target/aar-unpacked
GEN=$ROOT/target/generated-sources/r

unpack() { # unpack ZIP DIR   (unzip if installed, else the JDK's jar)
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

rm -rf "$WORK" "$GEN"
mkdir -p "$GEN"

res_args=()
packages=()
for aar in "$AARS"/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir=$WORK/$scope/$(basename "$aar" .aar)
  unpack "$aar" "$dir"

  if [ "$scope" = test ]; then classes=$ROOT/target/test-classes; else classes=$ROOT/target/classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do unpack "$jar" "$classes"; done
  rm -f "$classes/META-INF/MANIFEST.MF"

  [ "$scope" = test ] && continue

  if [ -d "$dir/res" ]; then
    # aapt v1 does not know aapt2's <id name="..."/> shorthand (lifecycle 2.3.x, savedstate 1.1.x)
    { grep -rlZ '<id ' "$dir/res" || true; } | xargs -0 -r sed -i 's/<id /<item type="id" /g'
    res_args+=(-S "$dir/res")
  fi
  # a library's classes use its own R class iff the AAR ships a non-empty R.txt
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # never generate an R class that the sources provide by hand (src/main/java/androidx/cardview/R.java)
    if [ ! -e "src/main/java/${pkg//.//}/R.java" ]; then packages+=("$pkg"); fi
  fi
done

extra=()
if [ ${#packages[@]} -gt 0 ]; then extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")"); fi
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi

# -S: first directory wins; the AAR directories are overlays, hence --auto-add-overlay
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK_RES" \
  -S src/main/res "${res_args[@]}" \
  "${assets[@]}" \
  -J "$GEN" \
  -F target/resources.ap_ \
  "${extra[@]}"
