#!/usr/bin/env bash
# Android part of the Maven build (run by maven-antrun-plugin in generate-sources).
#  1. unpacks every AAR listed in $AAR_LIST / $TEST_AAR_LIST (':'-separated paths written by
#     maven-dependency-plugin:build-classpath) into $UNPACK_DIR/NNN-name/
#  2. puts each AAR's classes.jar (+ libs/*.jar) into $CLASSES (test-only AARs: $TEST_CLASSES),
#     so javac and surefire see them
#  3. runs Debian's aapt over the app's res/ + every AAR's res/: R.java for the app package and,
#     via --extra-packages, for every AAR package into $GEN_DIR, and the compiled resources
#     (+ assets) into $RES_APK, which Robolectric reads through test_config.properties.
set -euo pipefail
: "${AAR_LIST:?}" "${TEST_AAR_LIST:?}" "${UNPACK_DIR:?}" "${CLASSES:?}" "${TEST_CLASSES:?}"
: "${MANIFEST:?}" "${RES_DIR:?}" "${ASSETS_DIR:?}" "${GEN_DIR:?}" "${RES_APK:?}"
JAR=${JAVA_HOME:+$JAVA_HOME/bin/}jar
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "android-prepare.sh: needs aapt and $FRAMEWORK_RES" \
       "(apt-get install -y aapt android-framework-res)" >&2
  exit 1
fi

# AARs are built for aapt2; rewrite the two constructs Debian's aapt (aapt1) rejects.
aapt1_compat() {
  local res=$1
  [ -d "$res" ] || return 0
  find "$res" -path '*/values*' -name '*.xml' -exec sed -E -i \
    -e 's#<id([[:space:]][^>]*)/>#<item type="id"\1/>#g' \
    -e '/<attr[[:space:]][^>]*name="android:/ s#[[:space:]]format="[^"]*"##' {} +
}

n=0
main_dirs=()
main_list=$(cat "$AAR_LIST" 2>/dev/null || true)
# unpack LIST_FILE CLASSES_DIR IS_MAIN
unpack() {
  local list=$1 classes=$2 is_main=$3 aar dir j
  mkdir -p "$classes"
  [ -s "$list" ] || return 0
  while IFS= read -r -d: aar || [ -n "$aar" ]; do
    aar=${aar%$'\n'}
    [ -n "$aar" ] || continue
    if [ "$is_main" = 0 ] && [[ ":$main_list:" == *":$aar:"* ]]; then continue; fi
    n=$((n + 1))
    dir=$UNPACK_DIR/$(printf '%03d' "$n")-$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && "$JAR" xf "$aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] || continue
      (cd "$classes" && "$JAR" xf "$j" && rm -f module-info.class)
    done
    if [ "$is_main" = 1 ]; then
      main_dirs+=("$dir")
      aapt1_compat "$dir/res"
    fi
  done < "$list"
}

rm -rf "$UNPACK_DIR"; mkdir -p "$UNPACK_DIR"
unpack "$AAR_LIST" "$CLASSES" 1
unpack "$TEST_AAR_LIST" "$TEST_CLASSES" 0

args=(-S "$RES_DIR")            # the first -S wins a conflict: app resources override libraries'
pkgs=()
for dir in ${main_dirs[@]+"${main_dirs[@]}"}; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$dir/res" ]; then args+=(-S "$dir/res"); fi
done
if [ -d "$ASSETS_DIR" ]; then args+=(-A "$ASSETS_DIR"); fi
extra=$(printf '%s\n' ${pkgs[@]+"${pkgs[@]}"} | sed '/^$/d' | sort -u | paste -sd: -)

rm -rf "$GEN_DIR"; mkdir -p "$GEN_DIR" "$(dirname "$RES_APK")"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$GEN_DIR" -F "$RES_APK"
mkdir -p "$TEST_CLASSES/com/android/tools"
echo "android_resource_apk=$RES_APK" > "$TEST_CLASSES/com/android/tools/test_config.properties"
echo "android-prepare.sh: ${#main_dirs[@]} AARs, R for ${extra:-<none>}"
