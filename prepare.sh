#!/usr/bin/env bash
# Run by Maven before compiling (README).
set -eu
[ -d node_modules ] || npm ci
mvn -q dependency:copy-dependencies -DincludeTypes=aar
t=target cap=node_modules/@capacitor/android/capacitor/src/main res= pkgs=
mkdir -p $t/aar $t/gen $t/pins/values $t/classes/com/android/tools
# Pins each resource to its id in R.java, the app's R.
awk 'BEGIN { print "<resources>" } $4 == "class" { t = $5 } $3 == "int" { n = $4; if (t == "style") gsub("_", ".", n)
  printf "<public type=\"%s\" name=\"%s\" id=\"%d\"/>\n", t, n, $6 } END { print "</resources>" }' \
  src/main/java/com/renmeno/wordland/R.java > $t/pins/values/public.xml
for a in $t/dependency/*.aar; do
  d=$t/aar/$(basename $a .aar) && unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $t/classes; done
  [ ! -d $d/res ] || res="$res -S $d/res"
  pkgs=$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
# aapt v1 knows neither API 31's android:lStar nor the <id name=.../> shorthand.
sed -i -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' \
  -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' $t/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S $t/pins -S src/main/res -S $cap/res $res -A src/main/assets -A $cap/assets -J $t/gen -F $t/app.apk \
  --custom-package com.getcapacitor.android --extra-packages ${pkgs#:}
echo android_resource_apk=$PWD/$t/app.apk > $t/classes/com/android/tools/test_config.properties
