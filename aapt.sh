#!/bin/bash
# Unpacks the AARs that Maven copied; aapt v1 makes the R classes and target/res.apk.
set -e
S=(-S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res)
for a in target/dependency/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d && unzip -qo $d/classes.jar -d target/classes
  [ -d $d/res ] || continue
  rm -rf $d/res/*-v3[1-9]*
  find $d/res -name '*.xml' -exec sed -i '/android:lStar/d; s/<id name=/<item type="id" name=/' {} +
  S+=(-S $d/res)
  P+=:$(grep -oP 'package="\K[^"]+' $d/AndroidManifest.xml)
done
mkdir -p target/r
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${S[@]}" -m -J target/r --custom-package com.getcapacitor.android --extra-packages ${P#:} -F target/res.apk
