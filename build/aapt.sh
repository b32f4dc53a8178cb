#!/bin/sh
# Unpacks the support library's aars (classes into the build's classes, res for aapt) and runs
# aapt: R classes for the app and each library, and the resource apk that Robolectric reads.
set -e
T=$1
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-libs"
RES=""
PKGS=""
for a in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$a" .aar)"
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'
    done
    [ -d "$d/res" ] && RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
for a in "$T"/test-aars/*.aar; do
    unzip -p "$a" classes.jar > "$T/test-libs/$(basename "$a" .aar | sed 's/.*\.//').jar"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "${PKGS#:}" -J "$T/generated-sources/r" -F "$T/resources.ap_"
