#!/usr/bin/env bash
# Runs the plug-in in a real Eclipse 4.34 IDE workbench, put together under target/host from the
# jars that `mvn package` copied to target/host-jars, uploading to the Piwik stand-in in stubs/.
#   WORKSPACE     the workspace folder (default target/workspace)
#   TRACKER_URL   the tracking URL; when set, no stand-in is started
#   TRACKER_PORT  the stand-in's port on 127.0.0.1 (default 8765)
# Arguments: more bundle jars (absolute paths) to install beside the plug-in.
set -e
cd "$(dirname "$0")"
root=$PWD
plugin=$(ls target/org.fenbevo.cathy-*.jar 2>/dev/null || true)
[ -n "$plugin" ] && [ -d target/host-jars ] || { echo "Run 'mvn package' first." >&2; exit 1; }
host=$root/target/host
rm -rf "$host" && mkdir -p "$host/plugins" "$host/configuration" "$host/batik"
for jar in target/host-jars/*.jar; do
  case ${jar##*/} in
    org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) cp "$jar" "$host/" ;;
    # no OSGi headers: merged below into the bundle org.apache.batik.css
    batik-*|xmlgraphics-commons-*|xml-apis-ext-*) unzip -qo "$jar" -d "$host/batik" ;;
    # other jars without Bundle-SymbolicName are left out
    *) if unzip -p "$jar" META-INF/MANIFEST.MF | grep -q '^Bundle-SymbolicName'; then cp "$jar" "$host/plugins/"; fi ;;
  esac
done
cp "$plugin" "$@" "$host/plugins/"

rm -rf "$host/batik/META-INF"
{
  printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\n'
  printf 'Bundle-Version: 1.17.0\nDynamicImport-Package: *\nExport-Package: \n'
  (cd "$host/batik" && find . -type f -name '*.class' -printf '%h\n') | sed 's|^\./||; s|/|.|g' | sort -u |
    awk '{ v = /^org\.w3c\.css\.sac/ ? "1.3.0" : "1.17.0"; printf "%s %s;version=\"%s\"", (NR > 1 ? ",\n" : ""), $0, v } END { print "" }'
} > "$host/batik.mf"
jar cfm "$host/plugins/org.apache.batik.css-1.17.0.jar" "$host/batik.mf" -C "$host/batik" .

bundles=$(cd "$host" && ls plugins/*.jar | awk '{
  s = "reference:file:" $0
  if ($0 ~ /\/(org\.eclipse\.equinox\.common|org\.apache\.felix\.scr|org\.eclipse\.equinox\.event)-/) s = s "@2:start"
  else if ($0 ~ /\/org\.eclipse\.core\.runtime-/) s = s "@start"
  printf "%s%s", (NR > 1 ? "," : ""), s }')
cat > "$host/configuration/config.ini" <<INI
osgi.bundles.defaultStartLevel=4
osgi.startLevel=6
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.ignoreApp=false
osgi.bundles=$bundles
INI

url=$TRACKER_URL
if [ -z "$url" ]; then
  port=${TRACKER_PORT:-8765}
  java -cp "$(ls "$host"/plugins/json-*.jar)" stubs/PiwikTracker.java "$port" &
  tracker=$!
  trap 'kill $tracker 2>/dev/null' EXIT
  url=http://127.0.0.1:$port/piwik.php
fi
java -Dorg.fenbevo.usagedata.url="$url" -Dosgi.framework="file:$(ls "$host"/org.eclipse.osgi-*.jar)" \
  -jar "$(ls "$host"/org.eclipse.equinox.launcher-*.jar)" -configuration "$host/configuration" \
  -data "$(realpath -m "${WORKSPACE:-target/workspace}")" -debug "$root/debug.options" -consoleLog -nosplash
