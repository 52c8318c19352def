#!/usr/bin/env bash
# Build steps Maven has no plugin for (called by pom.xml):
#   resources FRAMEWORK_APK  unpack the AARs Maven copied to target/aars and target/aars-test, put their
#                            classes in target/aar-classes and target/aar-test-classes, and run aapt for
#                            R.java (app and library packages) and the resource package Robolectric loads
#   javac CLASSPATH          compile the Java sources (stubs/java and R.java) after kotlinc
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
case "$1" in
resources)
    rm -rf $T/aar $T/aar-classes $T/aar-test-classes $T/generated-sources/r
    mkdir -p $T/aar $T/aar-classes $T/aar-test-classes $T/generated-sources/r
    res_args=() packages=()
    for aar in $T/aars/*.aar; do
        name=$(basename "$aar" .aar); dir=$T/aar/$name
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/aar-classes -x 'META-INF/*'
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/aar-classes -x 'META-INF/*'; done
        [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
    for aar in $T/aars-test/*.aar; do
        name=$(basename "$aar" .aar)
        [ -f "$T/aars/$name.aar" ] && continue
        dir=$T/aar/$name
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/aar-test-classes -x 'META-INF/*'
    done
    extra=$(IFS=:; echo "${packages[*]}")
    aapt package -f -m --auto-add-overlay --no-version-vectors \
        -M src/main/AndroidManifest.xml -I "$2" \
        -J $T/generated-sources/r -F $T/resources.ap_ \
        -S src/main/res "${res_args[@]}" --extra-packages "$extra"
    ;;
javac)
    find stubs/java $T/generated-sources/r -name '*.java' > $T/java-sources.txt
    javac -nowarn -encoding UTF-8 --release 17 -d $T/classes -cp "$T/classes:$2" @$T/java-sources.txt
    ;;
esac
