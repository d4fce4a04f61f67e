#!/usr/bin/env bash
# Build step run by Maven before javac (pom.xml, generate-sources):
#  1. unpacks the classes of the AARs that Maven copied to target/aar (Maven keeps AARs off the class path);
#  2. compiles the app's resources with those of the AARs through Debian's aapt2, giving R.java for the app,
#     for com.melbelio.easylib and for each AAR package, and target/resources.ap_ that Robolectric reads;
#  3. builds libqer from stubs/libqer (C and C++) with gcc, for java.library.path.
set -euo pipefail
T=$1; JH=$2
B=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/native" "$T/res"
rm -rf "$T/aarx" "$T/generated-sources/r"; mkdir -p "$T/aarx" "$T/generated-sources/r"

unpack() { # aar, class output dir
  local n d; n=$(basename "$1" .aar); d="$T/aarx/$n"
  mkdir -p "$d"; unzip -qo "$1" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  return 0
}
for a in "$T"/aar/main/*.aar; do unpack "$a" "$T/classes"; done
rm -rf "$T/classes/META-INF"
for a in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

# Resources: libraries first, the app last (a later -R overrides an earlier one).
pkgs=com.melbelio.easylib; overlays=()
for d in "$T"/aarx/*/; do
  n=$(basename "$d")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
  [ "$T/res/$n.zip" -nt "$d/res" ] 2>/dev/null || aapt2 compile --dir "$d/res" -o "$T/res/$n.zip"
  overlays+=(-R "$T/res/$n.zip")
done
rm -f "$T/res/app.zip"; aapt2 compile --dir "$B/src/main/res" -o "$T/res/app.zip"
assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt2 link -I "$FW" --manifest "$B/src/main/AndroidManifest.xml" -o "$T/resources.ap_" \
  --java "$T/generated-sources/r" --extra-packages "$pkgs" --auto-add-overlay \
  --stable-ids "$B/build/stable-ids.txt" "${overlays[@]}" -R "$T/res/app.zip" "${assets[@]}"
# com.au.vm.R is written by hand in the sources.
rm -rf "$T/generated-sources/r/com/au/vm"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.weltezo.android
PROPS

# C files as C, C++ files as C++, linked against libstdc++, SoundTouch, webrtc-audio-processing and libavfilter.
Q=(soundtouch webrtc-audio-processing libavfilter libavutil)
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" $(pkg-config --cflags "${Q[@]}") -o "$T/native/libqer.so" \
  -x c "$B"/stubs/libqer/*.c -x c++ "$B"/stubs/libqer/*.cpp -x none $(pkg-config --libs "${Q[@]}") -lstdc++
