#!/usr/bin/env bash
# Compiles src/main/res with the resources of the AAR dependencies into target/resources.apk, generates the R classes
# of every package the code imports, puts the AARs' classes on the class path and writes Robolectric's test_config.
# Ids named in eco/app/libropia/v2/AppResources.java and kr/co/welletro/eco_epub3_module/R_2.java stay as written there.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
rm -rf $T/aar $T/res-compiled $T/generated-sources/r
mkdir -p $T/aar $T/res-compiled $T/generated-sources/r $T/classes/com/android/tools
packages="eco.app.libropia.v2:net.jalsavo.papyrus:com.meltenix.eco.epubviewer2module:kr.co.welletro.eco_epub3_module"
overlays=()
for aar in $T/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d $T/aar/$name
  [ -f $T/aar/$name/classes.jar ] && unzip -q -o $T/aar/$name/classes.jar -d $T/classes
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$name/AndroidManifest.xml | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
  if [ -d $T/aar/$name/res ] && [ -n "$(ls -A $T/aar/$name/res)" ]; then
    aapt2 compile --dir $T/aar/$name/res -o $T/res-compiled/$name.zip
    overlays+=(-R $T/res-compiled/$name.zip)
  fi
done
if [ -n "$(ls -A src/main/res 2>/dev/null)" ]; then
  aapt2 compile --dir src/main/res -o $T/res-compiled/main.zip
  overlays+=(-R $T/res-compiled/main.zip)
fi

# stable ids: "package:type/name = 0x7fttnnnn" from the hand-written id tables
for f in src/main/java/eco/app/libropia/v2/AppResources.java src/main/java/kr/co/welletro/eco_epub3_module/R_2.java; do
  awk '/class [a-z]+ *\{/ { match($0, /class [a-z]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
       /public static (final )?int [A-Za-z0-9_]+ *= *0x/ && type != "styleable" {
         line = $0; sub(/.*int /, "", line); split(line, kv, /[ =;]+/)
         printf "net.jalsavo.bookapp:%s/%s = %s\n", type, kv[1], tolower(kv[2]) }' "$f"
done | sort -u > $T/stable-ids.txt

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml -o $T/resources.apk "${assets[@]}" \
  "${overlays[@]}" --auto-add-overlay \
  --java $T/generated-sources/r --extra-packages "$packages" --stable-ids $T/stable-ids.txt \
  --allow-reserved-package-id --no-version-vectors

# aapt2 writes no directory entries, and without them Robolectric lists an asset folder as the paths of the files
# below it; a phone lists the folder names (MainStore finds its bundled catalogs so): add the entries
rm -rf $T/asset-dirs
[ -d src/main/assets ] && (cd src/main && find assets -type d) | while read -r d; do mkdir -p "$T/asset-dirs/$d"; done \
  && jar --update --no-manifest --file $T/resources.apk -C $T/asset-dirs assets

# net.jalsavo.bookapp.R_2 and net.jalsavo.papyrus.AppResourceIds are the code's names of those packages' R
gen=$T/generated-sources/r
sed 's/public final class R /public final class R_2 /' $gen/net/jalsavo/bookapp/R.java > $gen/net/jalsavo/bookapp/R_2.java
sed 's/public final class R /public final class AppResourceIds /' $gen/net/jalsavo/papyrus/R.java > $gen/net/jalsavo/papyrus/AppResourceIds.java

cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(pwd)/$T/resources.apk
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=net.jalsavo.bookapp
PROPS
