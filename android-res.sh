#!/usr/bin/env bash
# Run by Maven (pom.xml) before compiling: unpacks the AARs that copy-dependencies left in
# target/aar, puts their classes on the class path (target/classes), makes R and the resources
# apk with Debian's aapt, and tells Robolectric where that apk is.
set -e
cd "$(dirname "$0")"
t=$PWD/target
res=() packages=""
for aar in $(find "$t/aar" -name '*.aar'); do
    dir=$t/unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$t/classes"
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
mkdir -p "$t/gen" "$t/classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "${packages#:}" -J "$t/gen" -F "$t/resources.apk"
javac -d "$t/classes" $(find "$t/gen" -name R.java)
echo "android_resource_apk=$t/resources.apk" > "$t/classes/com/android/tools/test_config.properties"
