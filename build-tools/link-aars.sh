#!/usr/bin/env bash
# Build step: Maven puts no AAR on a class path, so this unpacks the AARs that the
# dependency plugin copied, puts their classes where compile and tests see them, and links
# the app's resources with theirs through Debian's aapt (R classes and resources.ap_).
# Usage: link-aars.sh <build directory> <jetifier class path>
set -euo pipefail
target=$1
jetifier_classpath=$2
unpacked=$target/aar-unpacked
rm -rf "$unpacked" && mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
resource_dirs=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  if [[ $name == appintro-* ]]; then   # built on the old support library: rewrite to androidx
    java -cp "$jetifier_classpath" build-tools/Jetify.java "$aar" "$unpacked/$name.aar"
    aar=$unpacked/$name.aar
  fi
  unzip -q -o "$aar" -d "$unpacked/$name"
  for jar in "$unpacked/$name"/classes.jar "$unpacked/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
  done
  if [ -d "$unpacked/$name/res" ]; then
    # aapt v1 knows no aapt2 shorthand <id name="x"/>
    find "$unpacked/$name/res" -name '*.xml' -path '*values*' \
      -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
    resource_dirs+=(-S "$unpacked/$name/res")
  fi
  packages+=("$(grep -o 'package="[^"]*"' "$unpacked/$name/AndroidManifest.xml" | cut -d'"' -f2)")
done
for aar in "$target"/aar-test/*.aar; do   # test-only AARs (androidx.test): classes for the tests
  [ -e "$target/aar/$(basename "$aar")" ] && continue
  unzip -q -o "$aar" classes.jar -d "$unpacked/test" && unzip -q -o "$unpacked/test/classes.jar" -d "$target/test-classes" -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resource_dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
