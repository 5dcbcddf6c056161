#!/usr/bin/env bash
# Build step run by the pom before compiling: fetches Capacitor's Android source from npm, unpacks the
# AARs that maven-dependency-plugin copied to target/aar, and compiles the resources with Debian's aapt
# into R classes and the resources apk that Robolectric reads.
set -euo pipefail
version=$1
t=target
cap=$t/capacitor/package/capacitor/src/main
if [ ! -d "$cap" ]; then
  mkdir -p $t/capacitor
  (cd $t/capacitor && npm pack --silent "@capacitor/android@$version" >/dev/null && tar xzf capacitor-android-*.tgz)
fi

# Each AAR: its classes go beside the app's own, its res/ (mended for aapt v1 below) to aapt.
res=() packages=()
for aar in $t/aar/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
    for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes -x 'META-INF/*'; done
    if [ -d "$d/res" ]; then
      rm -rf "$d/res/values-v31"  # android:windowSplashScreen* is newer than aapt's API 29 framework
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    fi
  fi
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done

# Assets: the app's own and Capacitor's native-bridge.js, packed into the resources apk.
rm -rf $t/assets && mkdir -p $t/assets $t/generated-sources/r $t/test-classes/com/android/tools
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $cap/res "${res[@]}" \
  -J $t/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -A $t/assets -F $t/resources.ap_

# Robolectric reads the app through this file on the test class path.
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
PROPS
