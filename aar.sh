#!/bin/bash
# generate-sources step (run by exec-maven-plugin): put the classes of every AAR that
# maven-dependency-plugin copied to target/aar/{main,test} on the class path, build the
# resource apk with aapt v1, compile the libraries' R classes and write Robolectric's
# test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
rm -rf $T/aar/x $T/r && mkdir -p $T/aar/x $T/r $T/classes $T/test-classes/com/android/tools
res=() pkgs=()
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  d=$T/aar/x/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  case $aar in */main/*) out=$T/classes ;; *) out=$T/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  # aapt v1 links against the API 29 framework: drop -v30+ resource dirs (they may use newer android: attrs)
  if [ -d "$d/res" ]; then
    find "$d/res" -maxdepth 1 -type d -regex '.*-v3[0-9]' -exec rm -rf {} +
    # aapt v1 knows no <id name=".."/> shorthand (aapt2 does)
    find "$d/res" -path "*/values*/*.xml" -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
    # ...nor android:lStar (API 31), declared in androidx.core's ColorStateListItem styleable
    find "$d/res" -path "*/values*/*.xml" -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# "merged" manifest: the app's, plus the activity that ui-test-manifest declares for createComposeRule()
sed 's#</application>#  <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n  </application>#' \
  src/main/AndroidManifest.xml > $T/AndroidManifest.xml
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd:)
aapt package -f --auto-add-overlay -M $T/AndroidManifest.xml -S src/main/res "${res[@]}" -I $FW \
  -F $T/resources.ap_ -m -J $T/r --extra-packages "$extra"
# the app's own R is committed (src/main/java, decimal ids pinned by res/values/public.xml): check its ids, keep only library Rs
R=${APP_PKG//.//}/R.java
while read -r name id; do
  grep -q "int $name=$(printf '0x%08x' "$id");" $T/r/$R || { echo "src/main/java/$R: $name=$id is not what aapt gives ($T/r/$R)"; exit 1; }
done < <(sed -n 's/.*int \([A-Za-z0-9_]*\) = \([0-9]*\);.*/\1 \2/p' src/main/java/$R)
rm $T/r/${APP_PKG//.//}/R.java
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
