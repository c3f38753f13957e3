#!/usr/bin/env bash
# The Android steps that Maven has no plug-in for here (run by antrun in generate-sources):
# unpacks the AARs that dependency:copy-dependencies copied into target/aar, makes the R classes and
# the resource package with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=target
OUT=$T/aar-unpacked
GEN=$T/generated-sources/aapt
rm -rf "$OUT" "$GEN"
mkdir -p "$OUT" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# aapt knows the framework of API 29 only: library resources that name a newer android: attribute
# lose it, and aapt v1's reading of <id name="x"/> is given as <item type="id" name="x"/>.
aapt dump resources "$FRAMEWORK" | sed -nE 's/.*spec resource 0x[0-9a-f]+ android:attr\/([A-Za-z_]+):.*/\1/p' > "$T/framework-attrs.txt"

res_args=()
packages=()
for scope in main test; do
    dest=$T/classes
    [ "$scope" = test ] && dest=$T/test-classes
    for aar in "$T/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$OUT/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest"
        done
        [ "$scope" = main ] || continue
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -print0 | ATTRS=$T/framework-attrs.txt xargs -0 -r perl -0pi -e '
                BEGIN { open my $f, "<", $ENV{ATTRS} or die; local $/ = "\n"; %k = map { chomp; ($_, 1) } <$f>; }
                s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
                s{<attr name="android:(\w+)"\s*/>\s*}{$k{$1} ? $& : ""}ge;
                s{<item name="android:(\w+)"\s*>.*?</item>\s*}{$k{$1} ? $& : ""}gse;
                s{\s+android:(\w+)="[^"]*"}{$k{$1} ? $& : ""}ge;'
            res_args+=(-S "$dir/res")
        fi
        # The project keeps its own androidx.recyclerview.R with fixed ids (res/values/public.xml).
        pkg=$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.recyclerview ]; then
            packages+=("$pkg")
        fi
    done
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I "$FRAMEWORK" \
    -J "$GEN" --custom-package com.aldeto.androidtv \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"

# core >= 1.7 reads ColorStateListItem_android_lStar, an attribute that API 29 lacks: it reads lStar.
perl -pi -e 's/^(\s*public static int ColorStateListItem_)lStar(\s*=\s*\d+;)/$&\n$1android_lStar$2/' "$GEN/androidx/core/R.java"

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$root/$T/resources.ap_
android_custom_package=com.aldeto.androidtv
EOF

# The next build copies the AARs anew: none of another version is left to unpack.
rm -rf "$T/aar"
