#!/usr/bin/env bash
# Turns the androidx AARs and jars that dependency:copy put in target/androidx/{main,test} into
# what the build and Robolectric read: their classes in target/classes and target/test-classes,
# their resources in one package made by Debian's aapt with the R classes beside them, and the
# test_config.properties that points Robolectric at that package and the library's manifest.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
config=$t/test-classes/com/android/tools/test_config.properties
res=() packages=()
for set in main test; do
  out=$t/classes
  [ "$set" = test ] && out=$t/test-classes
  mkdir -p "$out"
  for jar in "$t/androidx/$set"/*.jar; do unzip -qo "$jar" -d "$out"; done
  for aar in "$t/androidx/$set"/*.aar; do
    d=$t/androidx/unpacked/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    if [ -d "$d/res" ]; then
      # aapt1 knows neither aapt2's <id name=…/> nor android:lStar (API 31, past Debian's framework).
      find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e '/<attr name="android:lStar"\/>/d' -e 's/android:lStar="[^"]*"//g' {} +
      res+=(-S "$d/res")
    fi
  done
done
mkdir -p "$t/generated-r" "$t/assets" "$(dirname "$config")"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J "$t/generated-r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/androidx/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/generated-r" -name R.java)
cat > "$config" <<END
android_resource_apk=$t/androidx/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.welralor.ads
END
