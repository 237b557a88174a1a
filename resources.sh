#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) onto the class path and links src/main/res with Debian's
# aapt into R classes and target/app-res.apk, which Robolectric loads. Run by Maven before compiling.
set -euo pipefail
cd "$(dirname "$0")"
T=target
stamp=$T/resources.stamp
if [ -f $stamp ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $T/aar $T/aar-test -newer $stamp | head -1)" ]; then
    exit 0
fi
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r $T/r-txt
res=()
for a in $T/aar/*.aar $T/aar-test/*.aar; do
    d=$T/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    out=$T/classes
    case $a in $T/aar-test/*) out=$T/test-classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $out
    done
    if [ -d "$d/res" ]; then
        grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
        res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J $T/generated-sources/r --output-text-symbols $T/r-txt -F $T/app-res.apk
# Each library gets an R class of its own symbols, at the values the app's R.txt gives them.
for d in $T/aar-x/*; do
    [ -s "$d/R.txt" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ "$pkg" = com.bellaren.sstalk ] && continue
    dir=$T/generated-sources/r/${pkg//.//}
    mkdir -p "$dir"
    awk -v pkg="$pkg" '
        NR == FNR { v = $4; for (i = 5; i <= NF; i++) v = v " " $i; val[$2 " " $3] = v; next }
        ($2 " " $3) in val && !seen[$2 " " $3]++ { cls[$2] = cls[$2] "    public static " $1 " " $3 " = " val[$2 " " $3] ";\n" }
        END {
            print "package " pkg ";\npublic final class R {"
            for (c in cls) print "  public static final class " c " {\n" cls[c] "  }"
            print "}"
        }' $T/r-txt/R.txt "$d/R.txt" > "$dir/R.java"
done
touch $stamp
