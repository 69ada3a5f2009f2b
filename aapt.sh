#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the androidx libraries onto the class paths
# (target/aar into target/classes, target/aar-test into target/test-classes) and links the app's and
# the libraries' resources with Debian's aapt into target/app.ap_, the resource apk that Robolectric
# loads. aapt writes R.java for the libraries only; com.branoza.coincall keeps its own R.java.
set -e
cd "$(dirname "$0")"
rm -rf target/lib target/gen
mkdir -p target/lib target/gen target/classes target/test-classes
res=() packages=()
for file in target/aar/* target/aar-test/*; do
  out=target/classes
  [[ $file == target/aar-test/* ]] && out=target/test-classes
  if [[ $file == *.jar ]]; then unzip -qo "$file" -d $out; continue; fi
  dir=target/lib/$(basename "$file" .aar)
  unzip -qo "$file" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
  if [ -s "$dir/R.txt" ]; then
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
# aapt v1 knows neither <id name=.../> in values nor API 31's android:lStar.
find target/lib -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_ -J target/gen \
  --custom-package "${packages[0]}" --extra-packages "$extra"
javac -nowarn -d target/classes $(find target/gen -name R.java)
