#!/usr/bin/env bash
# Links the app's and the libraries' resources with Debian's aapt (see README): unpacks the AARs
# that Maven copied to target/aar, rewrites their resources into aapt's older syntax, pins every
# id of the committed R.java through a generated public.xml and writes target/resources.ap_ and
# the libraries' R sources.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars=$target/aar
gen=$target/generated-sources/r
pub=$target/public-res
mkdir -p "$target/classes" "$gen" "$pub/values"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
        fi
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
                -e 's/<id name=/<item type="id" name=/g' \
                -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
                -e '/<attr name="android:lStar"\/>/d'
            find "$dir/res" -path '*/layout*/*.xml' -print0 | xargs -0 -r sed -i -e 's/"@id\//"@+id\//g'
        fi
        touch "$dir"
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# Every field of the committed R.java keeps its id.
awk '
    /static final class|public static final class/ { type = $5 }
    /public static (final )?int [A-Za-z_0-9]+ = 0x/ {
        name = $(NF - 2); id = $NF; sub(/;/, "", id)
        if (type == "style") gsub(/_/, ".", name)
        printf "    <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name, id
        # aapt links public ids before the @+id of the layouts, so ids are declared here too.
        if (type == "id") printf "    <item type=\"id\" name=\"%s\"/>\n", name
    }
    BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
    END { print "</resources>" }
' src/main/java/de/drarora/streamy/R.java > "$pub/values/public.xml"

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S "$pub" -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_" -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The committed R.java stays the app's R.
rm -f "$gen/de/drarora/streamy/R.java"
# androidx.core reads ColorStateListItem_android_lStar whenever it inflates a colour state list.
grep -rl 'int ColorStateListItem_lStar' "$gen" | while read -r file; do
    grep -q 'ColorStateListItem_android_lStar' "$file" || sed -i -E \
        's/^( *public static (final )?int )ColorStateListItem_lStar( *= *)([0-9]+);/&\n\1ColorStateListItem_android_lStar\3\4;/' "$file"
done
