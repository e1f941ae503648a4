#!/usr/bin/env bash
# Builds the Android resources that Maven can't: unpacks each AAR that copy-dependencies left in
# target/aars, puts its classes on the class path (target/classes), mends the library resources that
# aapt 1 rejects, and links all resources with the app's into target/resources.ap_, writing an R class
# for each library package. The app's R and androidx.recyclerview's R are committed and stay.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"

res_args=() packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 knows neither aapt2's <id name=""/> shorthand, nor format= on android: attributes in
        # a declare-styleable, nor a forward @id/ reference in a layout.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
            's#<id name=#<item type="id" name=#g; s#<attr format="[^"]*" (name="android:)#<attr $1#g; s#(<attr name="android:[^"]*")\s+format="[^"]*"#$1#g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
        res_args+=(-S "$dir/res")
    fi
    package=$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.recyclerview ]; then
        packages+=("$package")
    fi
done

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I "$framework" \
    -J "$target/generated-sources/r" --custom-package "${packages[0]}" --extra-packages "$extra" \
    -F "$target/resources.ap_"
# aapt writes javadoc for every styleable into each R: drop the comments
find "$target/generated-sources/r" -name R.java -exec perl -0pi -e 's#/\*\*.*?\*/##gs' {} +
