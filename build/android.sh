#!/usr/bin/env bash
# Android build steps that Maven has no plug-in for here.
#   main: unzip the AARs' classes onto the class path, and make R and target/resources.ap_ with aapt.
#   test: the same for test-scope AARs, Robolectric's test_config.properties, and the key of the
#         VK API stand-in (stubs/server) with the trust store that the test JVM uses.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
scope=$1
if [ "$scope" = main ]; then out=$T/classes; else out=$T/test-classes; fi
mkdir -p "$out" $T/assets $T/generated-sources/r
for aar in $T/aars/$scope/*.aar; do
  name=$(basename "$aar" .aar)
  [ "$scope" = test ] && [ -e "$T/aars/main/$name.aar" ] && continue
  dir=$T/aars/$scope/$name
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
done
if [ "$scope" = main ]; then
  res=() pkgs=()
  for dir in $T/aars/main/*/; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  done
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -A $T/assets -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F $T/resources.ap_
else
  mkdir -p "$out/com/android/tools"
  cat > "$out/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=ru.cylelin.vkstories
PROPS
  keys=$T/stub-keys
  if [ ! -f $keys/trust.p12 ]; then
    mkdir -p $keys
    keytool -genkeypair -alias api.vk.com -keyalg RSA -dname CN=api.vk.com -ext SAN=dns:api.vk.com \
      -validity 3650 -storetype PKCS12 -keystore $keys/server.p12 -storepass stubpass -keypass stubpass
    keytool -exportcert -alias api.vk.com -keystore $keys/server.p12 -storepass stubpass -file $keys/server.cer
    keytool -importcert -noprompt -alias api.vk.com -file $keys/server.cer -storetype PKCS12 \
      -keystore $keys/trust.p12 -storepass stubpass
  fi
fi
