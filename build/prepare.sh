#!/usr/bin/env bash
# Build step run by Maven before compiling: unpacks the Android libraries (AARs) that
# target/aar holds, puts their classes in target/aar-classes, runs the data-binding layout pass,
# then Debian's aapt over the app's and the libraries' resources. aapt writes R for the app and
# each library package, and target/resources.ap_, the resource APK that Robolectric loads.
set -euo pipefail
T=target
rm -rf $T/aar-classes $T/aar/x $T/db $T/generated-sources/r
mkdir -p $T/aar-classes $T/aar/x $T/db/log $T/generated-sources/r
res=() pkgs=()
for f in $T/aar/*.aar; do
  d=$T/aar/x/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/aar-classes; fi
  if [ -d "$d/res" ]; then
    # aapt 10 reads an id only in its long form: <item type="id" name="..."/>
    sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
java -cp "$TOOLS_CP" build/DataBindingLayouts.java cn.daltaza.chaoxing "$PWD/src/main/res" "$PWD/$T/db" \
  "$PWD/$T/aar/x/databinding-adapters/data-binding-base-class-log" "$PWD/$T/generated-sources/databinding"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $T/db/res -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
