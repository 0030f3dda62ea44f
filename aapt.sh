#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) from the project root: unpacks the AARs that the pom copied to
# target/aar, puts their classes on the class path (androidx.test:monitor's on the test one) and
# links the app's and the libraries' resources with Debian's aapt into target/resources.ap_,
# which Robolectric loads. It writes the libraries' R classes to target/gen; the app's own R is
# the checked-in one.
set -euo pipefail
cd target
rm -rf gen lib && mkdir -p gen lib classes test-classes
resources=()
packages=()
for aar in aar/*.aar; do
    dir=lib/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    case "$dir" in
        lib/monitor-*) unzip -qo "$dir/classes.jar" -d test-classes ;;
        *) unzip -qo "$dir/classes.jar" -d classes ;;
    esac
    [ -d "$dir/res" ] || continue
    # aapt 1 knows neither <id name=…/> nor formats on redeclared android: attrs, and wants @+id
    # where a layout first names an id.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
        -e 's/"@id\//"@+id\//g' {} +
    resources+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # androidx.cardview's R is checked in under src/main/java.
    [ "$package" = androidx.cardview ] || packages+=("$package")
done
aapt package -f -M ../src/main/AndroidManifest.xml -S ../src/main/res "${resources[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_
# This aapt writes one gen/R.java, for the app's package: each library gets a copy in its own.
for package in "${packages[@]}"; do
    mkdir -p "gen/${package//.//}"
    sed "s/^package .*;/package $package;/" gen/R.java > "gen/${package//.//}/R.java"
done
rm gen/R.java
