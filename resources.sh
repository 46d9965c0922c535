#!/usr/bin/env bash
# Called by Maven (pom.xml) with Capacitor's src/main folder. Unpacks the AARs that Maven
# copied to target/aars, puts their classes where kotlinc, javac and the tests see them,
# and builds the resources with Debian's aapt into target/resources.ap_, for Robolectric.
set -euo pipefail
capacitor=$1 t=target
rm -rf $t/aar $t/assets $t/generated-sources/aapt
mkdir -p $t/aar $t/assets $t/classes $t/generated-sources/aapt $t/test-classes/com/android/tools
res=(-S src/main/res -S "$capacitor/res") packages=
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
# aapt v1 reads <item type="id" name=…/> but not <id name=…/>.
find $t/aar -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
cp -r "$capacitor/assets/." src/main/assets/. $t/assets/
# The app's R is src/main/java/world/sakeenah/app/R.java (ids pinned by res/values/public.xml),
# so aapt writes its main R for Capacitor's package and one for each library.
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
  -J $t/generated-sources/aapt --custom-package com.getcapacitor.android \
  --extra-packages "${packages#:}" -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
