#!/usr/bin/env bash
# Android resource step for a plain Maven build (run by exec-maven-plugin in generate-sources).
# In:  target/aar/{main,test}.txt = ':'-separated AAR paths written by dependency:build-classpath.
# Out: AAR classes in target/classes (main) / target/test-classes (test), R.java for the app and
#      every AAR package in target/generated-sources/r, target/resources.ap_, and
#      target/test-classes/com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
cd "$1"
T=target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=src/main/AndroidManifest.xml
command -v aapt >/dev/null && [ -f "$FW" ] ||
  { echo "need Debian's aapt + android-framework-res (apt-get install -y aapt android-framework-res)" >&2; exit 1; }

manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

# unpack LIST DEST CLASSES: one folder per AAR (numbered, keeps Maven's order), classes.jar
# and libs/*.jar expanded into CLASSES; prints the folders.
unpack() {
  local i=0 aar d j aars=()
  rm -rf "$2"; mkdir -p "$2" "$3"
  IFS=: read -ra aars < "$1" || true  # no trailing newline
  for aar in "${aars[@]}"; do
    d=$2/$(printf %02d $i)-$(basename "$aar" .aar); i=$((i + 1))
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$3"; fi
    done
    echo "$d"
  done
}

main_aars=$(unpack $T/aar/main.txt $T/aar/main $T/classes)
unpack $T/aar/test.txt $T/aar/test $T/test-classes >/dev/null

# App res first: with aapt v1 the first -S wins, and --auto-add-overlay lets the later
# (library) dirs add new resources. Maven's order puts each library before its dependencies.
res=(-S src/main/res) pkgs=()
for d in $main_aars; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  # an AAR with a non-empty R.txt uses R fields that its classes.jar does not contain
  if [ -s "$d/R.txt" ]; then pkgs+=("$(manifest_package "$d/AndroidManifest.xml")"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)

gen=$T/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$MANIFEST" -I "$FW" "${res[@]}" "${assets[@]}" -J "$gen" -F $T/resources.ap_

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$(manifest_package $MANIFEST)
PROPS

# Host stand-in for javax.security.cert (see stubs/host): the JDK loads its reader from the boot
# class path, so the tests get it there and name it in a security property.
rm -rf $T/boot; mkdir -p $T/boot
javac -nowarn -d $T/boot stubs/host/X509V1Certificate.java 2>/dev/null
echo "cert.provider.x509v1=host.X509V1Certificate" > $T/boot/java.security
