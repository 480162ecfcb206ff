#!/usr/bin/env bash
# Android build steps Maven has no plugin for. Run by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin:build-classpath wrote the resolved .aar files to target/aars-main.txt (compile+runtime
# scope) and target/aars-all.txt (incl. test scope). Needs: bash, unzip, Debian's aapt + android-framework-res.
#  1. unzips every AAR; puts its classes (classes.jar + libs/*.jar) into target/classes (test-only AARs into
#     target/test-classes), so kotlinc, javac and surefire all see them. .kotlin_module files are renamed per AAR.
#  2. prepares the manifest for aapt1: package attribute, ${applicationId}, uses-sdk, no tools:* / API>29 attrs.
#  3. runs aapt (v1) once over app res + every AAR's res: target/aapt/resources.ap_ (the resource table Robolectric
#     loads) and, via --extra-packages, an R.java for every library package, all with ids from that one table.
#  4. checks the committed app R.java against the table, then deletes aapt's app R (no duplicate class).
#  5. writes com/android/tools/test_config.properties (what Robolectric 4.18.1 reads) into target/test-classes.
set -euo pipefail

APP_PACKAGE=${APP_PACKAGE:-com.ixdania.pocket}
MIN_SDK=${MIN_SDK:-26}
TARGET_SDK=${TARGET_SDK:-35}
BUILD_DIR=${BUILD_DIR:-$PWD/target}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=src/main/AndroidManifest.xml
RES=src/main/res
ASSETS=src/main/assets
APP_R=src/main/java/${APP_PACKAGE//.//}/R.java

AARS=$BUILD_DIR/aars
WORK=$BUILD_DIR/aapt
GEN=$BUILD_DIR/generated-sources/aapt
GEN_TEST=$BUILD_DIR/generated-test-sources/aapt
CLASSES=$BUILD_DIR/classes
TEST_CLASSES=$BUILD_DIR/test-classes

die() { echo "android-build: $*" >&2; exit 1; }
command -v aapt >/dev/null || die "aapt not found (apt-get install aapt android-framework-res unzip)"
command -v unzip >/dev/null || die "unzip not found (apt-get install unzip)"
[ -f "$FRAMEWORK_RES" ] || die "$FRAMEWORK_RES missing (apt-get install android-framework-res)"
for f in aars-main.txt aars-all.txt; do [ -f "$BUILD_DIR/$f" ] || die "$BUILD_DIR/$f missing (dependency:build-classpath did not run)"; done

rm -rf "$AARS" "$WORK" "$GEN" "$GEN_TEST"
mkdir -p "$AARS" "$WORK/libres" "$GEN" "$GEN_TEST" "$CLASSES/META-INF" "$TEST_CLASSES/META-INF" "$TEST_CLASSES/com/android/tools"

list() { tr ':' '\n' < "$BUILD_DIR/$1" | sed '/^$/d' | sort -u; }
main_aars=$(list aars-main.txt)

res_args=(); main_pkgs=(); test_pkgs=(); n=0
while IFS= read -r aar; do
  [ -n "$aar" ] || continue
  n=$((n + 1))
  v=$(basename "$(dirname "$aar")"); a=$(basename "$(dirname "$(dirname "$aar")")")
  id="$a-$v-$(printf '%s' "$aar" | md5sum | cut -c1-6)"
  dir="$AARS/$id"
  mkdir -p "$dir"
  unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" >/dev/null 2>&1 || [ $? -eq 11 ]
  if grep -qxF "$aar" <<< "$main_aars"; then out=$CLASSES; scope=main; else out=$TEST_CLASSES; scope=test; fi

  # 1. classes
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -x 'META-INF/*.kotlin_module' 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' \
      -d "$out" >/dev/null 2>&1 || [ $? -eq 11 ]
    for m in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
      unzip -p "$jar" "$m" > "$out/META-INF/aar_${id}_$(basename "$m")"
    done
  done

  # 3a. resources: copy, then rewrite what aapt1 + the API 29 framework-res cannot compile
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$WORK/libres/$id"
    # aapt2-only shorthand <id name="x"/> -> <item type="id" name="x"/>; drop android:lStar (API 31)
    { grep -rlE '<id name=|android:lStar' "$WORK/libres/$id" || true; } | xargs -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' -e 's/ android:lStar="[^"]*"//g'
    res_args+=(-S "$WORK/libres/$id")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ]; then
      if [ $scope = main ]; then main_pkgs+=("$pkg"); else test_pkgs+=("$pkg"); fi
    fi
  fi
done < <(list aars-all.txt)

# 2. manifest for aapt1 (what AGP's manifest merger would do for the app's own manifest; library manifests are
#    NOT merged: their providers/services/activities are absent unless the app declares them)
sed -e "s/\${applicationId}/$APP_PACKAGE/g" \
    -e 's/ tools:[A-Za-z]*="[^"]*"//g' -e 's/ xmlns:tools="[^"]*"//g' \
    -e 's/ android:\(dataExtractionRules\|enableOnBackInvokedCallback\|localeConfig\)="[^"]*"//g' \
    "$MANIFEST" > "$WORK/AndroidManifest.xml"
tr '\n' ' ' < "$WORK/AndroidManifest.xml" | grep -q '<manifest[^>]*package=' ||
  sed -i "0,/<manifest/s//<manifest package=\"$APP_PACKAGE\"/" "$WORK/AndroidManifest.xml"
grep -q '<uses-sdk' "$WORK/AndroidManifest.xml" ||
  sed -i "0,/<application/s//<uses-sdk android:minSdkVersion=\"$MIN_SDK\" android:targetSdkVersion=\"$TARGET_SDK\" \/>\n    <application/" "$WORK/AndroidManifest.xml"

all_pkgs=$(printf '%s\n' "${main_pkgs[@]}" "${test_pkgs[@]}" | sed '/^$/d' | sort -u)
asset_args=(); [ -d "$ASSETS" ] && asset_args=(-A "$ASSETS")

# 3b. one resource table: app res first (wins), library res as overlays
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$WORK/AndroidManifest.xml" -I "$FRAMEWORK_RES" \
  -S "$RES" "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$(paste -sd: - <<< "$all_pkgs")" \
  -J "$GEN" --output-text-symbols "$WORK" \
  -F "$WORK/resources.ap_"

# R classes of test-only libraries go to the test sources
for pkg in $(printf '%s\n' "${test_pkgs[@]}" | sed '/^$/d' | sort -u); do
  printf '%s\n' "${main_pkgs[@]}" | grep -qxF "$pkg" && continue
  p=${pkg//.//}; mkdir -p "$GEN_TEST/$p"; mv "$GEN/$p/R.java" "$GEN_TEST/$p/R.java"
done

# 4. the committed app R.java must match the table; then drop aapt's copy of it
gen_r="$GEN/${APP_PACKAGE//.//}/R.java"
pairs() { awk '/static final class/ { c=$0; sub(/.*class[ \t]+/,"",c); sub(/[ \t{].*/,"",c) }
              /static (final )?int [A-Za-z0-9_]+[ \t]*=[ \t]*0x/ { l=$0; sub(/.*int[ \t]+/,"",l); gsub(/[ \t;]/,"",l)
                split(l,kv,"="); print c "." kv[1] "=" tolower(kv[2]) }' "$1" | sort; }
if [ -f "$APP_R" ]; then
  missing=$(comm -23 <(pairs "$APP_R") <(pairs "$gen_r"))
  if [ -n "$missing" ]; then
    echo "android-build: $APP_R does not match the built resource table (pin ids in res/values/public.xml):" >&2
    for p in $missing; do
      echo "  R.java has $p, table has: $(pairs "$gen_r" | grep "^${p%%=*}=" || echo 'no such resource')" >&2
    done
    exit 1
  fi
  rm -f "$gen_r"
fi

# 5. Robolectric's build-system config (keys 4.18.1 reads: android_merged_manifest, android_resource_apk,
#    android_custom_package; assets come from the resource apk)
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$WORK/AndroidManifest.xml
android_resource_apk=$WORK/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "android-build: $n AARs ($(wc -l <<< "$main_aars") main), resources.ap_ $(stat -c %s "$WORK/resources.ap_") bytes," \
     "library R: $(wc -l <<< "$all_pkgs") packages"
