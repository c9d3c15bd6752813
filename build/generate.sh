#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs, makes R with Debian's aapt (with the assets),
# builds libGamer.so from src/main/c and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/native $T/test-classes/com/android/tools
res_args=()
packages=()
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  fi
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && packages+=("$p")
done
[ -d src/main/assets ] && res_args+=(-A src/main/assets)
# the web framework's files, unpacked by Maven from its webjars (pom.xml, unpack-webjars)
[ -d $T/webjars ] && res_args+=(-A $T/webjars/META-INF/resources/webjars)
extra=$(IFS=:; echo "${packages[*]}"):com.beldano.android.chessboard:com.beldano.android.common:com.beldano.android.resources:com.beldano.lib
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
srcs=(src/main/c/*.c)
if [ -e "${srcs[0]}" ]; then
  JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
  gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" -o $T/native/libGamer.so "${srcs[@]}"
fi
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.beldano.android.chessplanet
P
