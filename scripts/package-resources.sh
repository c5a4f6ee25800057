#!/usr/bin/env bash
# Packages the manifest and src/main/res with Debian's aapt so that every resource keeps the id
# that R.java gives it. R.java is the one list of ids: the build derives aapt's <public> ids and
# the bundler's placeholders (the names starting with __node_modules_) from it.
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-res
rm -rf "$gen" && mkdir -p "$gen/values" "$gen/raw"
: > "$gen/raw/blank"
awk -v values="$gen/values/placeholders.xml" '
  BEGIN { print "<resources>"; print "<resources>" > values }
  / class [a-z]+ \{/ { type = $5 }
  / int [A-Za-z_0-9]+ = 0x/ {
    name = $4; id = $6; sub(/;$/, "", id)
    if (type == "style") gsub(/_/, ".", name)
    printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name, id
    if (name ~ /^__node_modules_/ && type == "drawable") printf "  <drawable name=\"%s\">#00000000</drawable>\n", name > values
    if (name ~ /^__node_modules_/ && type == "raw") printf "  <item type=\"raw\" name=\"%s\">@raw/blank</item>\n", name > values
  }
  END { print "</resources>"; print "</resources>" > values }
' src/main/java/selrivio/link/R.java > "$gen/values/public.xml"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -S "$gen" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F target/selrivio.link.apk
# Robolectric needs the classes of androidx.test:monitor, which come inside an AAR.
(cd target/aar && jar xf monitor.aar classes.jar)
