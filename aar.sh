#!/bin/bash
# Run by Maven in generate-sources: unpacks the resolved AARs into target/classes and makes R and
# the resource package (target/hermes.ap_) with Debian's aapt; writes Robolectric's test config.
set -e
T=$PWD/target
mkdir -p $T/classes/META-INF $T/aar $T/generated-sources/r $T/test-classes/com/android/tools
RES=(); PKG=()
for aar in $(tr ':' '\n' < $T/classpath.txt | grep '\.aar$'); do
  n=$(basename $aar .aar); d=$T/aar/$n
  rm -rf $d; unzip -qo $aar -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    [ -f $j ] || continue
    unzip -qo $j -d $T/classes -x 'META-INF/*'
    for m in $(unzip -Z1 $j 'META-INF/*.kotlin_module' 2>/dev/null); do
      unzip -qp $j $m > $T/classes/META-INF/$n-$(basename $m)
    done
  done
  if [ -d $d/res ]; then
    sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' $d/res/values*/*.xml 2>/dev/null || true
    RES+=(-S $d/res)
  fi
  [ -s $d/R.txt ] && PKG+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/hermes.ap_ \
  --extra-packages $(IFS=:; echo "${PKG[*]}")
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/hermes.ap_
android_custom_package=ru.alriza.hermes
END
