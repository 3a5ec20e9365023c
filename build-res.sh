#!/usr/bin/env bash
# Unpacks the Android libraries that Maven copied to target/aar: their classes go to target/classes
# (Robolectric's own, androidx.test, to target/test-classes), then one aapt call links the app's and
# the libraries' resources into target/resources.ap_ and writes an R class for every package.
set -euo pipefail
t=target
rm -rf $t/aar-x
mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=com.quanevo.dominiclub
for a in $t/aar/*.jar; do unzip -qo "$a" -d $t/classes; done
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar) out=$t/classes
  case $a in */monitor-*|*/espresso-idling-resource-*) out=$t/test-classes ;; esac
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
rm -f $t/classes/module-info.class $t/classes/META-INF/versions/*/module-info.class
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r --extra-packages "$pkgs" -F $t/resources.ap_
