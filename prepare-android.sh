#!/bin/bash
# Unpacks the support-library and other AARs into target/, puts their classes on the class path
# (target/classes), makes R with Debian's aapt and writes the file by which Robolectric finds the
# app's resources. The build folder is the first argument (target by default).
set -e
cd "$(dirname "$0")"
T=$(realpath -m "${1:-target}")
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/classes/com/android/tools
res_args=()
packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes; done
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
# AARs that only the tests use (Robolectric's androidx.test parts): their classes go to target/test-classes
mkdir -p $T/test-classes
for aar in $T/test-aars/*.aar; do
  name=$(basename "$aar")
  if [ ! -f "$T/aars/$name" ] && [ ! -d "$T/aar/test-$name" ]; then
    unzip -qo "$aar" -d "$T/aar/test-$name"
    unzip -qo "$T/aar/test-$name/classes.jar" -d $T/test-classes
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -0 json --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.telvinor.android
PROPS
