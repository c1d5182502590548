#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpack the AARs onto the class paths, compile
# the resources and R classes with Debian's aapt, and make the TLS keys of the server stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/aapt
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/aapt
res=()
pkgs=()
for f in $T/aars/*.aar; do
    n=$(basename "$f" .aar)
    d=$T/aar/$n
    unzip -q -o "$f" -d "$d"
    # Robolectric's own AARs belong to the tests alone.
    out=$T/classes
    [[ $n == monitor-* || $n == espresso-* ]] && out=$T/test-classes
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
    [[ $out == $T/test-classes ]] && continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt 1 reads none of these newer forms.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[ ]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
        find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
aapt package -f -m --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/aapt -F $T/resources.ap_
# The app's R class is committed, its ids pinned by res/values/public.xml.
rm $T/generated-sources/aapt/com/belrozo/ganhuo/R.java

k=$T/stub
if [ ! -f $k/truststore.p12 ]; then
    mkdir -p $k
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=wms-server.example \
        -ext SAN=dns:wms-server.example,dns:mirror-a.updates.example,dns:mirror-b.updates.example,dns:app.updates.example,dns:www.updates.example \
        -keystore $k/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -alias stub -keystore $k/server.p12 -storepass changeit -file $k/stub.crt
    keytool -importcert -noprompt -alias stub -file $k/stub.crt -keystore $k/truststore.p12 \
        -storetype PKCS12 -storepass changeit
fi
