#!/bin/sh
# Called by the pom at generate-sources: unpacks the AARs that Maven copied to target/aar, puts
# their classes in target/classes, and has Debian's aapt make R (target/generated-sources/r) and
# the resources apk (target/resources.ap_) from the app's and the AARs' res/, for Robolectric.
set -e
cd target
mkdir -p classes generated-sources/r test-classes/com/android/tools
res= pkgs=
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] || continue
    # aapt 1 rejects a format on an android: attr that is declared again in a styleable.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    res="$res -S $dir/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
    --extra-packages "${pkgs#:}" -J generated-sources/r -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/resources.ap_
android_custom_package=com.valbevio.earnwithspinwheel
END
