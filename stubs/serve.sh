#!/usr/bin/env bash
# Stand-in for Moviestorm's download, patch and message-of-the-day server: builds the site in
# target/site and serves it with python3's http.server on 127.0.0.1 (port $PORT, 8765 by default,
# as boot/boot-win.properties expects). Run it from anywhere; stop it with Ctrl-C.
#   download/Moviestorm-core.jar  lib/moviestorm.sjar (the stand-in Moviestorm), lib/obsolete.txt,
#                                 patches/status.xml (CORE at revision 1), AddOn/CORE/
#   download/Moviestorm-base.jar  AddOn/Base01/
#   download/addons/DramaSet.addon  the Drama starter pack's add-on
#   download/motd/                the messages of the day, by plan
#   patches/                      patch-info.xml, release notes and patch-CORE-2.jar (adds lib/update-2.txt,
#                                 deletes lib/obsolete.txt)
# Each download has its .md5 beside it.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
site=$root/target/site
work=$root/target/site-work
rm -rf "$site" "$work"
mkdir -p "$site/download/addons" "$site/download/motd" "$site/patches" "$work"
cd "$work"

page() { # page FILE TITLE TEXT: a well-formed XHTML page
  printf '<?xml version="1.0" encoding="UTF-8"?>\n<html><head><title>%s</title>%s</head><body><h1>%s</h1><p>%s</p></body></html>\n' \
    "$2" '<style type="text/css">body { background-color: #000000; color: #e6e6e6; font-family: Helvetica, Arial, sans-serif; } h1 { color: #ff6d22; }</style>' "$2" "$3" > "$1"
}

# CORE: the stand-in Moviestorm, as the encrypted jar that the launcher's class loader reads
mkdir -p classes core/lib core/patches core/AddOn/CORE
javac --release 17 -d classes "$root/stubs/mscope/Machinimascope.java"
jar cfM core/lib/moviestorm.sjar -C classes mscope
echo "Removed by the CORE update to revision 2." > core/lib/obsolete.txt
echo "Moviestorm CORE content." > core/AddOn/CORE/readme.txt
cat > core/patches/status.xml <<'XML'
<vector>
  <patch>
    <component>CORE</component>
    <revision>1</revision>
  </patch>
</vector>
XML
jar cfM "$site/download/Moviestorm-core.jar" -C core .

# BASE: the base data pack
mkdir -p base/AddOn/Base01
echo "Moviestorm BASE content." > base/AddOn/Base01/readme.txt
jar cfM "$site/download/Moviestorm-base.jar" -C base .

# The Drama starter pack's add-on, unpacked into AddOn/DramaSet/
mkdir -p drama
printf 'name=Drama Set\nblurb=Living rooms, kitchens and offices, and the people who argue in them.\n' > drama/.properties
jar cfM "$site/download/addons/DramaSet.addon" -C drama .

# Messages of the day
page "$site/download/motd/motd.html" "Moviestorm news" "Become a member to make movies with Moviestorm."
page "$site/download/motd/motd-sub.html" "Moviestorm news for members" "Thank you for being a member. New packs are out this week."
page "$site/download/motd/motd-trial.html" "Enjoying your trial?" "Become a member before your trial ends to keep making movies."

# The CORE update to revision 2
mkdir -p patch/lib
echo "Added by the CORE update to revision 2." > patch/lib/update-2.txt
echo "lib/obsolete.txt" > patch/DELETIONS
jar cfM "$site/patches/patch-CORE-2.jar" -C patch .
printf '<div><h2>Moviestorm CORE update 2</h2><p>Adds lib/update-2.txt and removes lib/obsolete.txt.</p></div>\n' \
  > "$site/patches/release-notes-CORE-2.html"
cat > "$site/patches/patch-info.xml" <<XML
<vector>
  <patch>
    <component>CORE</component>
    <revision>2</revision>
    <length>$(stat -c %s "$site/patches/patch-CORE-2.jar")</length>
  </patch>
</vector>
XML

for f in "$site"/download/*.jar "$site"/download/addons/*.addon "$site"/patches/*.jar; do
  (cd "$(dirname "$f")" && md5sum "$(basename "$f")" > "$(basename "$f").md5")
done
rm -rf "$work"

echo "Serving $site on http://127.0.0.1:${PORT:-8765}/"
cd "$site"
exec python3 -m http.server --bind 127.0.0.1 "${PORT:-8765}"
