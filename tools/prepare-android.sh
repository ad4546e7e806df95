#!/usr/bin/env bash
# Unpacks the Android libraries that Maven copied to target/archives, makes R with Debian's aapt,
# and makes the backend stand-in's TLS keystore, trust store and hosts file for the tests.
set -euo pipefail
target=$1
unpacked=$target/unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=() packages=()
for kind in main test; do
  classes=$target/classes; [ "$kind" = test ] && classes=$target/test-classes
  for archive in "$target/archives/$kind"/*; do
    name=$(basename "${archive%.*}")
    dir=$unpacked/$name
    [ -d "$dir" ] || unzip -qo "$archive" -d "$dir"
    [ "${archive##*.}" = apklib ] && continue
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$package" ] && packages+=("$package")
    case "$name" in androidx.core.core|androidx.coordinatorlayout.*) continue;; esac
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  done
done
# ViewPagerIndicator ships sources; android-all already has a protected hasDividerBeforeChildAt.
indicator=$unpacked/com.viewpagerindicator.library
sed -i 's/hasDividerBeforeChildAt/indicatorHasDividerBeforeChildAt/g' "$indicator/src/com/viewpagerindicator/IcsLinearLayout.java"
res_args+=(-S "$indicator/res")
packages+=(com.viewpagerindicator)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  --auto-add-overlay --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
if [ ! -f "$target/backend.jks" ]; then
  keytool -genkeypair -noprompt -keystore "$target/backend.jks" -storepass changeit -keypass changeit \
    -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=2fa-mobile.example -ext SAN=dns:2fa-mobile.example
  keytool -exportcert -keystore "$target/backend.jks" -storepass changeit -alias backend -file "$target/backend.cer"
  keytool -importcert -noprompt -keystore "$target/truststore.jks" -storepass changeit -alias backend -file "$target/backend.cer"
fi
echo "127.0.0.1 2fa-mobile.example" > "$target/hosts"
