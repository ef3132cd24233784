#!/usr/bin/env bash
# Links the app's resources with those of its AARs (copied to target/aar by Maven) through
# Debian's aapt: writes R for the app and each library, puts the libraries' classes on the class
# path (target/classes) and tells Robolectric where the linked resources lie.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
mkdir -p "$target/generated-sources/r" "$target/classes/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    lib=${aar%.aar}
    mkdir -p "$lib" && (cd "$lib" && jar xf "$aar")
    [ -f "$lib/classes.jar" ] && (cd "$target/classes" && jar xf "$lib/classes.jar")
    [ -d "$lib/res" ] && res+=(-S "$lib/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.com.charterapps.driveline
PROPS
