#!/usr/bin/env bash
# Makes what the stub update server needs: target/update.apk, a real APK of com.dortavia.app at
# version code 2 built by aapt from stubs/update/AndroidManifest.xml, and target/update-server.p12,
# the server's key and certificate for localhost (also the test JVM's trust store).
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
aapt package -f -M stubs/update/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
	-F target/update.apk
rm -f target/update-server.p12
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
	-ext SAN=dns:localhost -storetype PKCS12 -keystore target/update-server.p12 \
	-storepass changeit -keypass changeit 2>/dev/null
