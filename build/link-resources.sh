#!/usr/bin/env bash
# Run by Maven in target/: unpacks the AARs, puts their classes beside the app's (main or test),
# links the app's and the libraries' resources with aapt into R and resources.ap_, and writes
# Robolectric's test_config.properties. Args: the project's base directory, framework-res.apk.
# Skipped while resources.ap_ is newer than every input, so that parallel builds don't clash.
set -e
base=$1 framework=$2
exec 9> .link.lock
flock 9
if [ -f resources.ap_ ] && [ -z "$(find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" \
    "$base/pom.xml" "$0" aar-main aar-test -newer resources.ap_ -print -quit)" ]; then
  exit 0
fi
rm -rf aar generated-sources/r
mkdir -p aar generated-sources/r classes test-classes/com/android/tools
pkgs='' res=''
for f in aar-main/*.aar aar-test/*.aar; do
  [ -f "$f" ] || continue
  n=aar/$(basename "$f" .aar) out=classes
  case $f in aar-test/*) out=test-classes ;; esac
  unzip -q -o "$f" -d "$n"
  [ ! -f "$n/classes.jar" ] || unzip -q -o "$n/classes.jar" -d $out
  [ $out = classes ] || continue
  [ ! -s "$n/R.txt" ] || pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml" | head -n 1)"
  [ ! -d "$n/res" ] || res="$res -S $n/res"
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -I "$framework" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res -A "$base/src/main/assets" \
  -J generated-sources/r -F resources.ap_
# The compiler excludes the checked-in androidx/cardview/R.java; this copy must stay out of that path.
mkdir -p generated-sources/r/cardview
mkdir -p generated-sources/r/cardview/androidx && mv generated-sources/r/androidx/cardview generated-sources/r/cardview/androidx/
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=ru.draritix.netmonitor\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" "$base/src/main/assets" \
  > test-classes/com/android/tools/test_config.properties
