#!/usr/bin/env bash
# The Android part of the Maven build (there is no Android Gradle plugin here); Maven runs it as
#   android-build.sh main <the compile AARs, : between>   (generate-sources)
#   android-build.sh test <the test AARs, : between>      (generate-test-sources)
# main: builds the licence stand-in (stubs/native) and Java for src/main/aidl; unpacks each AAR's classes.jar (and libs/*.jar) into target/classes, copies its res and
#       mends what Debian's older aapt can't read, then one aapt run links the app's res with every
#       AAR's res against Debian's framework-res.apk: R for the app, the packages the code imports R
#       from and the AARs' own packages, the resource apk and Robolectric's test_config.properties.
# test: unpacks the AARs only the tests use into target/test-classes.
set -euo pipefail

mode=$1
classpath=${2:-}
base=$(cd "$(dirname "$0")/.." && pwd)
out=$base/target/android
framework=/usr/share/android-framework-res/framework-res.apk
# packages the code imports R from; com.rentevio.media.R is hand-written
code_packages=com.rentevio.common:com.rentevio.drawing:com.rentevio.smartclass.controller:com.rentevio.smartclass.core:com.rentevio.smartclass.teaapp

mkdir -p "$out/aar"

unpack_classes() { # aar, destination folder
    local aar=$1 dest=$2 tmp
    tmp=$(mktemp -d)
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$dest" 2>/dev/null
    done
    rm -rf "$tmp"
}

aars=()
IFS=':' read -r -a entries <<< "$classpath"
for entry in "${entries[@]}"; do
    case "$entry" in *.aar) aars+=("$entry") ;; esac
done

if [ "$mode" = test ]; then
    mkdir -p "$base/target/test-classes"
    for aar in "${aars[@]}"; do
        grep -qxF "$aar" "$out/main-aars.txt" 2>/dev/null || unpack_classes "$aar" "$base/target/test-classes"
    done
    exit 0
fi

# the licence library stand-in (stubs/native), which Reg loads with System.loadLibrary("reg")
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$base/target/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$base/target/native/libreg.so" "$base/stubs/native/reg.c"

classes=$base/target/classes
mkdir -p "$classes"
printf '%s\n' "${aars[@]}" > "$out/main-aars.txt"
res_args=()
extra=$code_packages
for aar in "${aars[@]}"; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" 'AndroidManifest.xml' 'res/*' -d "$dir" 2>/dev/null || true
        if [ -d "$dir/res" ]; then
            # Debian's aapt predates these AARs
            find "$dir/res" -path '*/values*/*.xml' -exec perl -0pi -e \
                's{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
                 s{(<attr name="android:[^"]*")\s+format="[^"]*"}{$1}g;
                 s{<attr format="[^"]*" (name="android:[^"]*")}{<attr $1}g' {} +
            find "$dir/res" -path '*/layout*/*.xml' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
        fi
        touch "$dir/.done"
    fi
    unpack_classes "$aar" "$classes"
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        package=$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")
        extra=$extra:$package
    fi
done

gen=$out/gen
rm -rf "$gen"
mkdir -p "$gen" "$out/test-config/com/android/tools"
app_res=()
[ -d "$base/src/main/res" ] && app_res=(-S "$base/src/main/res")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${app_res[@]}" "${res_args[@]}" \
    -I "$framework" -J "$gen" --extra-packages "$extra" \
    -F "$out/resources.ap_"

cat > "$out/test-config/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.sddkt.smartclass.teacher
EOF

# the .aidl interfaces that ship with the code (src/main/aidl), as Java next to R
find "$base/src/main/aidl" -name 'I*.aidl' | while read -r file; do
    aidl --lang=java -I"$base/src/main/aidl" -o"$gen" "$file"
done
