#!/usr/bin/env bash
# Links src/main/res and every AAR's res/ with aapt into target/app.ap_ (Robolectric loads it),
# compiles the libraries' R classes and unpacks the AARs' classes into target/classes.
set -euo pipefail
cd "$1"
rm -rf aar-x r
mkdir -p aar-x r classes
res=(-S ../src/main/res)
packages=()
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
  if [ -d "$dir/res" ]; then
    # aapt1 can't read the short <id name=".."/> form.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J r -F app.ap_
# The app's own R is the checked-in one.
rm r/de/garnotix/player/R.java
javac -nowarn -d classes $(find r -name R.java)
