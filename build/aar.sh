#!/usr/bin/env bash
# Unzips the AARs that copy-dependencies put in target/aars: their classes (and libs/*.jar) into
# target/classes, their resources beside; then packages the app's and the AARs' resources with aapt
# into target/resources.ap_ and writes the R classes of the app and of every AAR that has resources.
set -euo pipefail
target=$1 rout=$2 base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/aar" "$rout"
res=() pkgs=com.torlelor.android.plus.shared
for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  dir=$target/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && (cd "$target/classes" && jar xf "$j")
    done
    rm -rf "$target/classes/META-INF/versions"
    # aapt reads <id> only in its older form
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' {} +
  fi
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    res+=(-S "$dir/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
assets=$base/src/main/assets
mkdir -p "$assets"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$rout" --extra-packages "$pkgs" -F "$target/resources.ap_"
