#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AndroidX AARs' classes on the class path and packages the
# app's resources with Debian's aapt (R classes of the AndroidX packages, target/app.ap_ for Robolectric).
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
x=$t/aar-x
mkdir -p "$x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for scope in main test; do
  out=$t/classes
  [ $scope = test ] && out=$t/test-classes
  for a in "$t/aar/$scope"/*.aar; do
    n=$(basename "$a" .aar)
    d=$x/$n
    # A main AAR sits in the test folder too; it is unpacked once, with the main ones.
    if [ $scope = test ] && [ -e "$t/aar/main/$n.aar" ]; then continue; fi
    if [ ! -e "$d/.done" ]; then
      rm -rf "$d" && unzip -q -o "$a" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$out"
      done
      # Android 10's aapt reads neither <id name=".."/> nor the API 31 attribute android:lStar.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} + 2>/dev/null || true
      touch "$d/.done"
    fi
    if [ $scope = main ]; then
      [ -d "$d/res" ] && res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/app.ap_"
# The app's own R is the committed src/main/java/ru/privador/admin/R.java (public.xml pins its ids).
rm -f "$t/generated-sources/r/ru/privador/admin/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_custom_package=ru.privador.admin
EOF
