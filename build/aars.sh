#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars: their classes go into the class output folders (test-only AARs
# into the test one), their resources next to the project's for aapt, which then writes R and target/resources.ap_.
set -e
target="$1"; gen="$2"
classes="$target/classes"; test_classes="$target/test-classes"; work="$target/aar-unpacked"
rm -rf "$work"; mkdir -p "$work/assets" "$classes" "$test_classes" "$gen"
cp -r src/main/assets/. "$work/assets/"
res_args=(); packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar); dir="$work/$name"
    mkdir -p "$dir"; (cd "$dir" && jar xf "$aar")
    out="$classes"
    case "$name" in monitor-*|espresso-*) out="$test_classes";; esac
    [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$dir/classes.jar")
    case "$name" in support-compat-*) continue;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>##g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$work/assets/"; fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A "$work/assets" -I /usr/share/android-framework-res/framework-res.apk --custom-package com.rennenix.service \
    ${extra:+--extra-packages "$extra"} -J "$gen" -F "$target/resources.ap_"
