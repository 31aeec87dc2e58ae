#!/usr/bin/env bash
# Run by Maven in the initialize phase: puts each .aar's classes.jar onto the classpath, packages
# the manifest and res with Debian's aapt and tells Robolectric where they are.
set -eu
cd "$(dirname "$0")/.."
mkdir -p target/classes target/test-classes/com/android/tools
for aar in target/aar/*.aar; do
  unzip -p "$aar" classes.jar > target/aar/classes.jar || continue
  unzip -qo target/aar/classes.jar -d target/classes
done
rm -f target/aar/classes.jar
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/documents.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/documents.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=app.obdania.documents
PROPS
