#!/usr/bin/env bash
# Build step run by Maven (see pom.xml): Maven puts no AAR on a class path, so this unpacks every
# AAR that copy-dependencies left in <target>/aars, puts its classes into <target>/classes, and
# runs aapt once over the app's resources and theirs, writing R into <gen> and the resource
# package <target>/resources.ap_ that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
target=$1 gen=$2
rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$target/classes" "$gen"
res=() pkgs=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -J "$gen" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$target/resources.ap_"
