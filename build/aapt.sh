#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes), links the app's resources with theirs into R.java and target/resources.ap_
# with Debian's aapt, and writes the config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r src/main/assets

res_args=()
packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && unzip -qo "../../../$aar")
    # Debian's aapt refuses <id name="x"/> in values: write it as <item type="id" .../>
    if [ -f "$dir/res/values/values.xml" ]; then
      sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$dir/res/values/values.xml"
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d $T/classes
  fi
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # The old support library (for Glide 3) is on the class path only; its resources clash with
  # AndroidX's and no code of ours shows them.
  case "$package" in android.support.*|android.arch.*) continue;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$package")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
  "${res_args[@]}" --auto-add-overlay --extra-packages "$extra" -I $FRAMEWORK \
  -A src/main/assets -F $T/resources.ap_

# The stand-in server's APKs: each stubs/apk/<package>/AndroidManifest.xml (and its res/) packed into
# target/stub-www/apk/<package>.apk, which the server serves (with its MD5) as the app's download.
mkdir -p $T/stub-www/apk
for manifest in stubs/apk/*/AndroidManifest.xml; do
  [ -f "$manifest" ] || continue
  pkg=$(basename "$(dirname "$manifest")")
  aapt package -f -M "$manifest" -S "$(dirname "$manifest")/res" -I $FRAMEWORK -F $T/stub-www/apk/$pkg.apk
done

base=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$T/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.zalveno.bylapps
EOF
