#!/usr/bin/env bash
# Unpacks the aar dependencies (their classes onto the classpath, their resources for aapt),
# then makes R and the resource apk with Debian's aapt, and Robolectric's test_config.properties.
set -euo pipefail
base=$1 target=$2
aars=$target/aars res=() packages=()
for aar in "$aars"/main/*.aar "$aars"/test/*.aar; do
  name=$(basename "$aar" .aar)
  kind=$(basename "$(dirname "$aar")")
  [ "$kind" = test ] && [ -e "$aars/main/$name.aar" ] && continue
  dir=$aars/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  classes=$target/classes; [ "$kind" = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt is aapt 1: it reads ids only as <item type="id" .../>.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
gen=$target/generated-sources/r apk=$target/resources.apk
mkdir -p "$gen" "$target/merged-assets"
# assets/info.jar: the licence text first, then the station, radar and county zone tables,
# whose records (one a line in src/main/info) the app reads as one "~"-separated run.
info=$target/info && rm -rf "$info" && mkdir -p "$info"
cp "$base/src/main/info/licence.txt" "$info/"
for table in stations radars zones; do tr -d '\r\n' < "$base/src/main/info/$table.txt" > "$info/$table.txt"; done
(cd "$info" && jar --create --no-manifest --file "$target/merged-assets/info.jar" licence.txt stations.txt radars.txt zones.txt)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -A "$target/merged-assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$apk" --extra-packages "$extra"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_merged_assets=$target/merged-assets
android_custom_package=com.dalroria.android.weather
PROPS
