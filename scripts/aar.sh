#!/usr/bin/env bash
# Build step run by Maven (pom.xml): puts the AARs' classes on the class path and links the
# resources with Debian's aapt, since Maven itself handles no AAR and no Android resources.
#   aar.sh main: AARs of target/aar/main into target/classes; R and target/resources.ap_
#   aar.sh test: the test-only AARs of target/aar/test into target/test-classes
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar/x $t/classes $t/test-classes
if [ "$1" = test ]; then
  for a in $t/aar/test/*.aar; do
    [ -e "$t/aar/main/${a##*/}" ] && continue
    unzip -qo -d $t/aar/x/"$(basename "$a" .aar)" "$a"
    unzip -qo -d $t/test-classes $t/aar/x/"$(basename "$a" .aar)"/classes.jar
  done
  exit 0
fi
res=() pkgs=()
for a in $t/aar/main/*.aar; do
  d=$t/aar/x/$(basename "$a" .aar)
  unzip -qo -d "$d" "$a"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo -d $t/classes "$j"; done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec perl -pi -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
      s#<attr (?:format="[^"]*" )?name="(android:[^"]+)"(?: format="[^"]*")?#<attr name="$1"#g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$d/AndroidManifest.xml")")
done
mkdir -p $t/generated/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/generated/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
find $t/generated/r -name R.java -exec perl -0pi -e 's#/\*.*?\*/##gs; s#\n\s*\n#\n#g' {} +
echo 'rule org.jetbrains.kotlin.com.intellij.** com.intellij.@1' > $t/aar/jarjar.rules
java -jar /usr/share/java/jarjar.jar process $t/aar/jarjar.rules $t/aar/kotlin-android-extensions.jar $t/kae.jar
