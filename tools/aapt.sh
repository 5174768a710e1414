#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aar,
# their classes into target/classes and their res/ beside them, then Debian's aapt writes R for the
# app and for the libraries whose code reads its own R, and the resource package Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/aar-res $t/generated-sources/r $t/test-classes/com/android/tools
res=()
for aar in $t/aar/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "$t/aar-res/$name"
    if unzip -qo "$aar" classes.jar -d "$t/aar-res/$name" 2>/dev/null; then
        unzip -qqo "$t/aar-res/$name/classes.jar" -d $t/classes
    fi
    # these two clash with their support-library twins, which define the same resources
    case $name in androidx.core.core-*|androidx.coordinatorlayout.*) continue ;; esac
    if unzip -qo "$aar" 'res/*' -d "$t/aar-res/$name" 2>/dev/null; then
        res+=(-S "$t/aar-res/$name/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/app.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.v7.recyclerview:androidx.core:androidx.coordinatorlayout:androidx.browser:com.github.lzyzsd.circleprogress:hotchemi.android.rate:com.google.android.gms.ads:com.google.android.gms.ads.impl:com.google.android.gms.base:com.google.android.gms.common
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.valrano.videosengracados
PROPS
