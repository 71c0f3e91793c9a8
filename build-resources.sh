#!/usr/bin/env bash
# Does what Android's build does for the AARs and resources, with Debian's aapt: unpacks each AAR
# (copied to target/aar by maven-dependency-plugin) with its classes into target/classes, compiles
# the app's, Capacitor's and the AARs' res/ and assets into target/resources.ap_ for Robolectric,
# and writes the libraries' R classes to target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
capacitor=$PWD/node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/resources.ap_" "$target/aar-unpacked" "$target/assets" "$target/lstar" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/assets" "$target/lstar/res/values" \
	"$target/generated-sources/r"

resources=()
packages=()
for aar in "$target"/aar/*.aar; do
	dir=$target/aar-unpacked/$(basename "$aar" .aar)
	mkdir -p "$dir"
	(cd "$dir" && jar xf "$aar")
	if [ -f "$dir/classes.jar" ]; then (cd "$target/classes" && jar xf "$dir/classes.jar"); fi
	if [ -d "$dir/res" ]; then
		# aapt v1 predates the <id name=".."/> shorthand.
		{ grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
		resources+=(-S "$dir/res")
	fi
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done

# framework-res.apk is API 29; androidx.core uses android:lStar (API 31), declared here with its real id.
cat > "$target/lstar/AndroidManifest.xml" <<'EOF'
<manifest package="android"/>
EOF
cat > "$target/lstar/res/values/lstar.xml" <<'EOF'
<resources>
	<attr name="lStar" format="float"/>
	<public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$target/lstar/AndroidManifest.xml" -S "$target/lstar/res" -I "$framework" \
	-F "$target/lstar/lstar.apk"

cp -r "$capacitor/assets/." src/main/assets/. "$target/assets/"
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -I "$framework" -I "$target/lstar/lstar.apk" \
	-S src/main/res -S "$capacitor/res" "${resources[@]}" -A "$target/assets" \
	-F "$target/resources.ap_" -J "$target/generated-sources/r" \
	--custom-package com.getcapacitor.android \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" 2>&1 | grep -v 'is beyond type entryCount' || true
test -f "$target/resources.ap_"
