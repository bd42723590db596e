#!/bin/bash
# Android build steps that Maven has no plugin for. Run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied every AAR to target/aar/<scope>/<groupId>.<artifactId>.aar.
#  1. Unpack each AAR to target/aar/<scope>/<groupId>.<artifactId>/ and put its classes.jar (and
#     libs/*.jar) on the class path by unzipping it into target/classes (compile scope: javac and
#     surefire see it) or target/aar/test-classes (test scope, e.g. androidx.test:monitor brought by
#     Robolectric; surefire adds that folder via additionalClasspathElements - not test-classes,
#     which surefire scans for tests).
#  2. Run Debian's aapt over src/main/res + every compile AAR's res/: R.java for the app package and
#     for every AAR package (--extra-packages) into target/generated-sources/r, and the compiled
#     resources + binary manifest into target/aapt/resources.ap_ (read by Robolectric).
# Usage: android-prep.sh <project dir> <build dir>
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd)
T=${2:-$BASE/target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASE/src/main/AndroidManifest.xml

for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "android-prep: '$tool' missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "android-prep: $FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

# 1. Unpack AARs; their classes go where javac and surefire look.
unpack_scope() { # <scope> <classes dir>
  local dir=$T/aar/$1 dest=$2 aar name
  [ -d "$dir" ] || return 0
  mkdir -p "$dest"
  for aar in "$dir"/*.aar; do
    [ -f "$aar" ] || continue
    name=${aar%.aar}
    [ "$name/.done" -nt "$aar" ] && [ -f "$dest/.aar-classes" ] && continue
    rm -rf "$name" && mkdir -p "$name" && unzip -qo "$aar" -d "$name"
    for jar in "$name"/classes.jar "$name"/libs/*.jar; do
      # unzip exits 11 when -x leaves nothing (support-v4 is an empty umbrella jar); its
      # "excluded filename not matched" caution goes to /dev/null.
      [ -f "$jar" ] || continue
      unzip -qqo "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ] ||
        { echo "android-prep: cannot unzip $jar" >&2; exit 1; }
    done
    touch "$name/.done"
  done
  touch "$dest/.aar-classes"
}
unpack_scope compile "$T/classes"
unpack_scope runtime "$T/classes"
unpack_scope test "$T/aar/test-classes"

# 2. aapt: app res first (it wins), then each library's res as an overlay.
res_args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$T"/aar/compile/*/ "$T"/aar/runtime/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "${d}res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep . | sort -u | paste -sd: -)
asset_args=()
[ -d "$BASE/src/main/assets" ] && asset_args=(-A "$BASE/src/main/assets")

rm -rf "$T/aapt/r"
mkdir -p "$T/aapt/r" "$T/generated-sources"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$T/aapt/r" --extra-packages "$extra" \
  -F "$T/aapt/resources.ap_"
# Replace the R sources only when they changed, so javac's stale check stays incremental.
if ! diff -rq "$T/aapt/r" "$T/generated-sources/r" >/dev/null 2>&1; then
  rm -rf "$T/generated-sources/r" && cp -r "$T/aapt/r" "$T/generated-sources/r"
fi
