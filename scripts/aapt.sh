#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt, as Android's build would:
# the R classes of the app and of each library into target/generated-sources/r,
# and target/resources.ap_, the resource package that Robolectric loads.
# The AARs that Maven copied into target/aar give their classes to target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/classes target/generated-sources/r
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d target/classes
    fi
    if [ -d "$dir/res" ]; then
        # aapt reads ids as <item type="id" .../>, not <id .../>.
        find "$dir/res" -path '*values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
aapt package -f -m --non-constant-id --auto-add-overlay --extra-packages "$pkgs" \
    -M src/main/AndroidManifest.xml "${res[@]}" -A "$cap/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_
