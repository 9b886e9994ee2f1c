#!/bin/bash
# Prepares what the Maven build needs before it compiles (called by exec-maven-plugin in
# generate-sources):
#  1. target/src-main: src/main/java less pom.xml's exclude list, the one source folder of kotlinc
#     and javac;
#  2. the AARs that maven-dependency-plugin copied into target/aar: unpacked, their classes put on
#     the class path (androidx.test:monitor on the test class path), their resources linked with the
#     app's by Debian's aapt into R classes and a resources .ap_ for Robolectric;
#  3. stubs/corelib: the native replacement, built by gcc into target/native.
# Arguments: target folder, java.home, framework-res.apk, exclude list (white-space separated).
set -euo pipefail

base="$(cd "$(dirname "$0")/.." && pwd)"
target="$1"
javahome="$2"
framework="$3"
excludes="$4"

# 1. Sources.
src="$target/src-main"
rm -rf "$src"
mkdir -p "$src"
cp -rp "$base/src/main/java/." "$src/"
for f in $excludes; do
	rm -f "$src/$f"
done

# 2. AARs.
mkdir -p "$target/classes" "$target/test-classes"
resdirs=()
packages=()
for aar in "$target"/aar/*.aar; do
	name="$(basename "$aar" .aar)"
	dir="$target/aar/$name"
	if [ ! -f "$dir/.unpacked" ]; then
		rm -rf "$dir"
		mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
		classes="$target/classes"
		case "$name" in monitor-*) classes="$target/test-classes" ;; esac
		if [ -f "$dir/classes.jar" ]; then
			unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? -eq 11 ]
		fi
		if [ -d "$dir/res" ]; then
			# aapt v1 rejects <id name="x"/> in values: the same id as an item.
			find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
			# Resources that aapt v1 cannot link against framework-res (API 29).
			rm -f "$dir"/res/layout*/material_*timepicker*.xml "$dir"/res/layout*/material_clock*.xml
			case "$name" in core-splashscreen-*) rm -rf "$dir/res/values-v31" ;; esac
		fi
		touch "$dir/.unpacked"
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		resdirs+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done

gen="$target/generated-sources/r"
rm -rf "$gen"
mkdir -p "$gen"
assets=()
if [ -d "$base/src/main/assets" ]; then
	assets=(-A "$base/src/main/assets")
fi
appres=()
if [ -d "$base/src/main/res" ]; then
	appres=(-S "$base/src/main/res")
fi
aapt package -f -m --auto-add-overlay --non-constant-id \
	-M "$base/src/main/AndroidManifest.xml" "${appres[@]}" "${resdirs[@]}" \
	-I "$framework" -J "$gen" -F "$target/resources.ap_" "${assets[@]}" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")"

# Robolectric reads the binary resources through this file.
cfg="$target/test-classes/com/android/tools"
mkdir -p "$cfg"
{
	echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
	echo "android_resource_apk=$target/resources.ap_"
	echo "android_merged_assets=$base/src/main/assets"
	echo "android_custom_package=de.eltarix.ppmcommander"
} > "$cfg/test_config.properties"

# 3. Native replacement.
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -Wall -I"$javahome/include" -I"$javahome/include/linux" \
	-o "$target/native/libCoreLib-6.2.7.3.so" "$base"/stubs/corelib/*.c -lpthread -lssl -lcrypto
