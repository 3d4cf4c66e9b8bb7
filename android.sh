#!/usr/bin/env bash
# The Android build's part: puts the AARs' classes in target/classes, makes their res readable by
# Debian's aapt, and has aapt write the R classes and the resource APK that Robolectric loads.
set -e
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/res target/assets && mkdir -p target/classes target/res target/assets target/generated-sources/r
res=()
for aar in target/android/*.aar; do
  n=$(basename "$aar" .aar)
  unzip -p "$aar" classes.jar > target/classes.jar && unzip -qo target/classes.jar -d target/classes
  if unzip -Z1 "$aar" 'res/*.xml' > /dev/null 2>&1; then
    unzip -qo "$aar" 'res/*' -d "target/res/$n"
    rm -rf "target/res/$n"/res/*-v[3-9][0-9]
    sed -i -E 's|<id name="([^"]*)"/>|<item type="id" name="\1"/>|; /<attr name="android:lStar"\/>/d' "target/res/$n"/res/values*/*.xml
    res+=(-S "target/res/$n/res")
  fi
done
for jar in target/android/*.jar; do unzip -qo "$jar" -d target/classes; done
cp -r src/main/assets/. $cap/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/app.apk \
  --custom-package com.getcapacitor.android --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.core.splashscreen:androidx.core.viewtree:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
# aapt knows no android:lStar, so the field that androidx.core reads for it points at its lStar.
sed -i -E 's/^( *public static (final )?int )ColorStateListItem_lStar( *= *[^;]*;)/&\n\1ColorStateListItem_android_lStar\3/' target/generated-sources/r/androidx/core/R.java
