#!/usr/bin/env bash
# Android build step run by Maven (exec-maven-plugin, generate-sources), from the project dir.
#  - unzips each AAR's classes.jar and libs/*.jar: main AARs into target/classes, test-only AARs into target/test-classes
#  - copies every main AAR's res under target/ with the AAPT2 -> aapt1 rewrites (../shared/BUILD.md)
#  - runs Debian's aapt: R.java (app + every library package with a non-empty R.txt) into target/generated-sources/r, resources into target/sasel.ap_
#  - writes Robolectric's com/android/tools/test_config.properties into target/test-classes
# Inputs: target/aar/main and target/aar/test (maven-dependency-plugin copy-dependencies, includeTypes=aar).
# Re-runs are cheap: AAR work is redone only when the set of AARs changes, aapt only when its inputs changed.
set -euo pipefail

SELF_SUM=$(md5sum < "${BASH_SOURCE[0]}")
BASE=$(cd "${1:-.}" && pwd)
cd "$BASE"
T=$BASE/target
W=$T/android            # work dir: state, unpacked res, lists
AAR_MAIN=$T/aar/main
AAR_TEST=$T/aar/test
CLASSES=$T/classes
TEST_CLASSES=$T/test-classes
GEN=$T/generated-sources/r
APK=$T/sasel.ap_
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null || { echo "android-res.sh: aapt not found (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing (apt-get install -y android-framework-res)" >&2; exit 1; }
[ -f "$MANIFEST" ] || { echo "android-res.sh: $MANIFEST missing" >&2; exit 1; }

mkdir -p "$W" "$CLASSES" "$TEST_CLASSES" "$GEN"
shopt -s nullglob

main_aars=("$AAR_MAIN"/*.aar)
test_aars=()
for f in "$AAR_TEST"/*.aar; do
  [ -e "$AAR_MAIN/$(basename "$f")" ] || test_aars+=("$f")
done

# Signature of the AAR set (names and contents) and of this script.
sig=$( { echo "script $SELF_SUM"
         for f in "${main_aars[@]}"; do echo "main $(basename "$f") $(md5sum < "$f")"; done
         for f in "${test_aars[@]}"; do echo "test $(basename "$f") $(md5sum < "$f")"; done; } )

# Is the previous unpack still in place? (target/classes may have been cleaned on its own)
unpacked_ok() {
  [ -f "$W/aars.sig" ] && [ "$(cat "$W/aars.sig")" = "$sig" ] || return 1
  local l first
  for l in "$W/unpacked-main.list" "$W/unpacked-test.list"; do
    [ -f "$l" ] || return 1
    first=$(head -n 1 "$l")
    [ -z "$first" ] || [ -e "$first" ] || return 1
  done
}

# Unzip the jars of one AAR into a class dir, appending the files written to a list.
unpack_jars() { # aar destdir listfile
  local aar=$1 dest=$2 list=$3 tmp jar rc
  tmp=$(mktemp -d "$W/tmp.XXXXXX")
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' \
      'META-INF/versions/*' 'module-info.class' 2>/dev/null \
      || { rc=$?; [ $rc -le 1 ] || [ $rc -eq 11 ]; }   # 1: warnings, 11: nothing left to extract
    unzip -Z1 "$jar" | { grep -v -E '/$|^META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA)$|versions/)|^module-info\.class$' || true; } \
      | sed "s|^|$dest/|" >> "$list"
  done
  rm -rf "$tmp"
}

changed=0
if ! unpacked_ok; then
  changed=1
  echo "android-res.sh: unpacking ${#main_aars[@]} main and ${#test_aars[@]} test AARs"
  # remove what an earlier AAR set put into the class dirs
  for l in "$W/unpacked-main.list" "$W/unpacked-test.list"; do
    [ -f "$l" ] && tr '\n' '\0' < "$l" | xargs -0 rm -f
  done
  rm -rf "$W/res" "$W"/tmp.* "$W/packages"
  : > "$W/unpacked-main.list.new"; : > "$W/unpacked-test.list.new"
  mkdir -p "$W/res"
  : > "$W/packages"
  for f in "${main_aars[@]}"; do
    unpack_jars "$f" "$CLASSES" "$W/unpacked-main.list.new"
    name=$(basename "$f" .aar)
    if unzip -l "$f" 'res/*' >/dev/null 2>&1; then
      unzip -q -o "$f" 'res/*' -d "$W/res/$name"
    fi
    # library R classes: only for AARs whose R.txt lists symbols (an empty one means the code uses no R of its own)
    if [ -n "$(unzip -p "$f" R.txt 2>/dev/null | head -c 1)" ]; then
      pkg=$(unzip -p "$f" AndroidManifest.xml | tr '\n' ' ' | grep -o 'package="[^"]*"' | head -n 1 | cut -d'"' -f2 || true)
      [ -n "$pkg" ] && echo "$pkg" >> "$W/packages"
    fi
  done
  for f in "${test_aars[@]}"; do
    unpack_jars "$f" "$TEST_CLASSES" "$W/unpacked-test.list.new"
  done
  # AAPT2-era library res -> aapt1: <id name=".."/> -> <item type="id" .../>; no format= on android: attrs; "@id/ -> "@+id/ in layouts
  values=( "$W"/res/*/res/values*/*.xml )
  layouts=( "$W"/res/*/res/layout*/*.xml )
  if [ ${#values[@]} -gt 0 ]; then
    perl -0pi -e 's#<id(\s+name="[^"]*")\s*(/>|>\s*</id>)#<item type="id"$1/>#g;
                  s#(<attr\s+name="android:[^"]*")\s+format="[^"]*"#$1#g;
                  s#<attr\s+format="[^"]*"\s+(name="android:[^"]*")#<attr $1#g' "${values[@]}"
  fi
  if [ ${#layouts[@]} -gt 0 ]; then
    perl -pi -e 's#"\@id/#"\@+id/#g' "${layouts[@]}"
  fi
  sort -u "$W/unpacked-main.list.new" > "$W/unpacked-main.list"
  sort -u "$W/unpacked-test.list.new" > "$W/unpacked-test.list"
  rm -f "$W"/unpacked-*.list.new
  sort -u -o "$W/packages" "$W/packages"
  echo "$sig" > "$W/aars.sig"
fi

# aapt, when an input is newer than its output (or the AAR set changed)
need_aapt=$changed
[ -f "$APK" ] && [ -f "$W/aapt.ok" ] || need_aapt=1
if [ $need_aapt -eq 0 ]; then
  inputs=("$MANIFEST")
  [ -d "$RES" ] && inputs+=("$RES")
  [ -d "$ASSETS" ] && inputs+=("$ASSETS")
  [ -n "$(find "${inputs[@]}" -newer "$W/aapt.ok" -print -quit)" ] && need_aapt=1
  # assets dir appearing or vanishing
  [ "$(cat "$W/aapt.ok")" = "assets=$([ -d "$ASSETS" ] && echo 1 || echo 0)" ] || need_aapt=1
fi

if [ $need_aapt -eq 1 ]; then
  args=(package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST")
  [ -d "$RES" ] && args+=(-S "$RES")
  for d in "$W"/res/*/res; do args+=(-S "$d"); done
  [ -d "$ASSETS" ] && args+=(-A "$ASSETS")
  args+=(-I "$FRAMEWORK" -J "$GEN.tmp" -F "$APK.tmp")
  pkgs=$(paste -sd: "$W/packages")
  [ -n "$pkgs" ] && args+=(--extra-packages "$pkgs")
  rm -rf "$GEN.tmp" "$APK.tmp" "$W/aapt.ok"
  mkdir -p "$GEN.tmp"
  echo "android-res.sh: aapt over $(ls -d "$W"/res/*/res 2>/dev/null | wc -l) library res dirs"
  aapt "${args[@]}"
  rm -rf "$GEN"
  mv "$GEN.tmp" "$GEN"
  mv "$APK.tmp" "$APK"
  echo "assets=$([ -d "$ASSETS" ] && echo 1 || echo 0)" > "$W/aapt.ok"
fi

# Robolectric's view of the "merged" manifest, assets and resources
cfg_dir=$TEST_CLASSES/com/android/tools
cfg=$(printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n' "$MANIFEST" "$ASSETS" "$APK")
mkdir -p "$cfg_dir"
if [ ! -f "$cfg_dir/test_config.properties" ] || [ "$(cat "$cfg_dir/test_config.properties")" != "$cfg" ]; then
  echo "$cfg" > "$cfg_dir/test_config.properties"
fi
