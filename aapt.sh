#!/usr/bin/env bash
# Build step run by Maven: unpacks the aar dependencies that copy-dependencies put in target/aar
# (classes into target/classes) and makes R (compiled there too) and target/resources.apk with
# Debian's aapt.
set -e
cd target
res=(-S ../src/main/res)
packages=trid.bilal
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes
    done
    if [ -d "$dir/res" ]; then
        # aapt 10 knows neither <id name=".."/> nor the API 31 attribute android:lStar; the
        # renamed attribute keeps androidx.core's R.styleable.ColorStateListItem_android_lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
            -e 's/"android:lStar"/"android_lStar" format="float"/' {} +
        res+=(-S "$dir/res")
    fi
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" --extra-packages "$packages" \
    -J generated-sources/r -F resources.apk
javac -d classes $(find generated-sources/r -name R.java)
