#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml). The Android build tools are not on this machine, so this does their
# part with what is: it unpacks the AARs that maven-dependency-plugin listed, merges their classes into one jar for
# the app (main.jar) and one for the test-only AARs (test.jar), compiles the app's and the AARs' resources with
# Debian's aapt into R sources and the resource apk that Robolectric reads, and rewrites the published Kotlin
# Android Extensions compiler plugin, built for the shaded compiler, for kotlin-maven-plugin's unshaded one.
# $1: the plain jars of the test classpath (ASM is among them).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
out=$base/target
aar=$out/aar
rm -rf "$aar/unpacked" "$aar/classes" "$out/generated-sources/r"
mkdir -p "$aar/unpacked" "$aar/classes/main" "$aar/classes/test" "$out/generated-sources/r"
res=(-S "$base/src/main/res")
packages=()
i=0
for file in $(tr ':' ' ' < "$aar/all.txt"); do
    i=$((i + 1))
    dir=$aar/unpacked/$i
    unzip -qo "$file" -d "$dir"
    if grep -qF "$file" "$aar/runtime.txt"; then kind=main; else kind=test; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$aar/classes/$kind"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 reads neither <id name=".."/> nor a format on an attribute of the android namespace.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for kind in main test; do
    jar --create --no-manifest --file "$aar/$kind.jar" -C "$aar/classes/$kind" .
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J "$out/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$aar/resources.ap_"

config=$out/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_resource_apk=$aar/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.beldevo.crackthecode
PROPERTIES

asm=$(tr ':' '\n' <<< "$1" | grep -E '/asm(-commons|-tree)?-[0-9.]+\.jar$' | paste -sd:)
java -cp "$asm" "$base/tools/Unshade.java" "$aar/android-extensions-shaded.jar" "$aar/android-extensions.jar"
