# Unpacks the androidx AARs into target/classes and makes R.java and the resources apk with Debian's aapt.
set -e
T=target; rm -rf $T/aar-x; mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=""; PKGS=""
for a in $T/aars/*.aar; do n=$(basename $a .aar); mkdir -p $T/aar-x/$n; (cd $T/aar-x/$n && unzip -q -o ../../aars/$n.aar)
	[ -f $T/aar-x/$n/classes.jar ] && (cd $T/classes && unzip -q -o ../aar-x/$n/classes.jar -x 'META-INF/*')
	if [ -d $T/aar-x/$n/res ] && [ -n "$(ls $T/aar-x/$n/res)" ]; then RES="$RES -S $T/aar-x/$n/res"; p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar-x/$n/AndroidManifest.xml | head -1); PKGS="$PKGS:$p"; fi
done
sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' $T/aar-x/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets --extra-packages ${PKGS#:} -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.quanetix.android
P
