#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs listed in target/aars.txt, puts
# their classes on Maven's class paths, compiles the resources with Debian's aapt and writes the
# R classes and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aars $T/classes $T/test-classes $T/generated-sources/r $T/generated-test-resources/com/android/tools

libs=()
while IFS= read -r line; do
    line="${line%% -- *}"
    line="$(echo "$line" | tr -d ' ')"
    [[ "$line" == *:aar:* ]] || continue
    IFS=: read -r group artifact _ version scope path <<<"$line"
    dest=$T/aars/$group.$artifact-$version
    classes=$T/classes
    [[ "$scope" == test ]] && classes=$T/test-classes
    if [[ ! -f $dest/.done ]]; then
        rm -rf "$dest" && mkdir -p "$dest"
        unzip -qo "$path" -d "$dest"
        for jar in "$dest"/classes.jar "$dest"/libs/*.jar; do
            [[ -f "$jar" ]] && unzip -qo "$jar" -d $classes
        done
        if [[ -d $dest/res ]]; then
            # What aapt 1 rejects in resources that aapt2 wrote.
            find "$dest/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
            find "$dest/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
                -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]+"#\1#g' \
                -e 's#<attr format="[^"]+" name="(android:[^"]+)"#<attr name="\1"#g' \
                -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
            find "$dest/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        fi
        touch "$dest/.done"
    fi
    [[ -d $dest/res && "$scope" != test ]] && libs+=("$dest")
done < $T/aars.txt

args=()
for lib in "${libs[@]}"; do args+=(-S "$lib/res"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -S src/main/res "${args[@]}" -J $T/generated-sources/r --output-text-symbols $T -F $T/resources.ap_

R=$T/generated-sources/r
mkdir -p $R/com/belratro/core
sed 's/^package com.belratro.outbound;/package com.belratro.core;/' $R/com/belratro/outbound/R.java > $R/com/belratro/core/R.java

# Each library package gets its own R, with the ids of the app's R.txt.
for lib in "${libs[@]}"; do
    [[ -f $lib/R.txt ]] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)
    out=$R/${pkg//.//}/R.java
    mkdir -p "$(dirname "$out")"
    awk -v pkg="$pkg" '
        NR == FNR { want[$2 SUBSEP $3] = 1; next }
        ($2 SUBSEP $3) in want {
            v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
            if ($1 == "int[]") v = "new int[] " v
            if (!($2 in body)) order[++k] = $2
            body[$2] = body[$2] "    public static final " $1 " " $3 " = " v ";\n"
        }
        END {
            print "package " pkg ";\npublic final class R {"
            for (i = 1; i <= k; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
            print "}"
        }' "$lib/R.txt" $T/R.txt > "$out"
done

cat > $T/generated-test-resources/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.belratro.outbound
EOF
