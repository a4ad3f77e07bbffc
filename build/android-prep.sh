#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R with Debian's aapt (Maven knows no AARs).
#   android-prep.sh main DIR : unpack compile-scope AARs into target/classes, fix their res, run aapt
#   android-prep.sh test DIR : unpack test-only AARs into target/test-classes, write Robolectric's test_config
set -euo pipefail
scope=$1
T=${2:-target}
unpack() { # aar dir-for-classes
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" -d "$tmp"
  [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d "$2"
  for j in "$tmp"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  rm -f "$2/module-info.class" "$2/META-INF/MANIFEST.MF"
  echo "$tmp"
}
if [ "$scope" = main ]; then
  mkdir -p $T/classes $T/aar-res $T/generated-sources/aapt $T/aar-fix/res/values
  pkgs=(); res=()
  for aar in $T/aar/main/*.aar; do
    name=$(basename "$aar" .aar)
    tmp=$(unpack "$aar" $T/classes)
    if [ -d "$tmp/res" ]; then
      rm -rf "$T/aar-res/$name"; mv "$tmp/res" "$T/aar-res/$name"
      res+=(-S "$T/aar-res/$name")
    fi
    if [ -s "$tmp/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)")
    fi
    rm -rf "$tmp"
  done
  # aapt2-only syntax and attributes newer than the API 29 framework-res.apk
  find $T/aar-res -name '*.xml' -print0 | xargs -0 sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
    -e '/name="android:(lStar|clipToOutline)"/d' \
    -e 's#@android:color/system_[a-z0-9_]*#@color/aar_fix_system_color#g' \
    -e 's#@android:dimen/system_app_widget_background_radius#@dimen/aar_fix_widget_radius#g'
  cat > $T/aar-fix/res/values/fix.xml <<'XML'
<resources>
  <color name="aar_fix_system_color">#FF808080</color>
  <dimen name="aar_fix_widget_radius">16dp</dimen>
</resources>
XML
  extra=$(IFS=:; echo "${pkgs[*]}")
  # foregroundServiceType="specialUse" is newer than the API 29 framework-res.apk: aapt reads a copy without it
  mkdir -p $T/aapt-manifest && sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $T/aapt-manifest/AndroidManifest.xml
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M $T/aapt-manifest/AndroidManifest.xml -S src/main/res "${res[@]}" -S $T/aar-fix/res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/aapt --extra-packages "$extra" -F $T/resources.ap_
else
  mkdir -p $T/test-classes/com/android/tools
  for aar in $T/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$aar")" ] && continue
    tmp=$(unpack "$aar" $T/test-classes); rm -rf "$tmp"
  done
  cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.dalrerex.scheduleapp
PROPS
fi
