#!/bin/sh
# Run by Maven in generate-sources, after AARs were copied to target/aars (main) and
# target/test-aars (test): put each AAR's classes.jar (+ libs/*.jar) into target/classes
# (test AARs: target/test-classes), link app + library res/ with aapt v1 into
# target/resources.ap_, compile an R class for the app and for every library package
# (same ids) into target/classes, and tell Robolectric where the manifest and apk are.
set -e
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null; }
T=$PWD/target; rm -rf $T/aar $T/gen; mkdir -p $T/aar $T/gen $T/test-classes/com/android/tools
S=; P=
for a in $T/aars/*.aar $T/test-aars/*.aar; do
  [ -f $a ] || continue
  d=$T/aar/$(basename $a .aar); unzip -qo $a -d $d
  case $a in */test-aars/*) C=$T/test-classes;; *) C=$T/classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $C; done
  [ $C = $T/classes ] && [ -d $d/res ] || continue
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  S="$S -S $d/res"
  # aapt2-only syntax -> aapt v1: <id name=> tags, format= on android: attrs, forward @id/ refs
  find $d/res -path '*/values*/*.xml' | xargs -r sed -i -E -e 's#<id name=#<item type="id" name=#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
  find $d/res -name '*.xml' ! -path '*/values*' | xargs -r sed -i 's#"@id/#"@+id/#g'
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S \
  -I $FW -J $T/gen -F $T/resources.ap_ --extra-packages ${P#:}
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=lv.welsalix.pasazieruvilciens
android_merged_assets=$PWD/src/main/assets
EOP
