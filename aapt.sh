#!/bin/sh
# One aapt run: builds target/resources.ap_ and R for the app, its second package and every unzipped AAR.
target="$1"; framework="$2"; base="$(dirname "$0")"
res=""; packages="com.profittrading.forkucoin"
for dir in "$target"/aar/main/*/; do
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$package" ] && packages="$packages:$package"
done
exec aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res -A "$base/src/main/assets" \
    -I "$framework" -F "$target/resources.ap_" --extra-packages "$packages"
