#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, makes R and the resource apk with
# Debian's aapt, and writes Robolectric's test_config.properties. Run by Maven in
# generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD
out=target/aar/unpacked
gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes target/test-classes

resdirs=() packages=()
for aar in target/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/$name
    unzip -qo "$aar" -d "$dir"
    # Test-only AARs go to the test classes, the others to the main ones.
    if [ -e "target/aar/main/$name.aar" ]; then classes=target/classes; else classes=target/test-classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ "$classes" = target/classes ] && [ -d "$dir/res" ]; then
        # aapt 1 rejects <id name=…/> and format= on android: attributes in declare-styleable.
        find "$dir/res" -name 'values*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        resdirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F target/resources.ap_
javac -nowarn --release 8 -d target/classes $(find "$gen" -name '*.java')

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/target/resources.ap_
android_custom_package=it.dallaro.startstop
PROPS
