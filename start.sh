#!/usr/bin/env bash
# Builds the plug-in and the stand-in host, lays out an Equinox runtime folder and starts the workbench with the
# plug-in active. Arguments: one JDBC connection per argument, as name=url (e.g. left=jdbc:h2:/tmp/left).
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}"
[ -n "${START_NO_BUILD:-}" ] || mvn -B -q -DskipTests install

RT="$PWD/runtime/target"
PLUGINS="$RT/plugins"
mkdir -p "$RT/configuration"
jars=("$PLUGINS"/*.jar)
# the workbench tests (runtime/src/test/java) run as a fragment of the plug-in, with the JUnit API bundles
[ -z "${START_WITH_TESTS:-}" ] || jars+=("$RT"/test-plugins/*.jar "$RT"/runtime-*-tests.jar)
bundles=()
for jar in "${jars[@]}"; do
    name=$(basename "$jar")
    case "$name" in
        org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue ;;
        org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) bundles+=("reference:file:$jar@2:start") ;;
        org.eclipse.core.runtime-*) bundles+=("reference:file:$jar@start") ;;
        *) bundles+=("reference:file:$jar") ;;
    esac
done
cat > "$RT/configuration/config.ini" <<INI
osgi.bundles=$(IFS=,; echo "${bundles[*]}")
osgi.bundles.defaultStartLevel=4
eclipse.application=host.standin.workbench
eclipse.ignoreApp=false
osgi.configuration.cascaded=false
INI

if [ -z "${DISPLAY:-}" ]; then
    Xvfb :77 -screen 0 1600x1000x24 >/dev/null 2>&1 &
    export DISPLAY=:77
    sleep 1
fi
export GDK_BACKEND=x11 NO_AT_BRIDGE=1
exec "$JAVA_HOME/bin/java" ${JAVA_OPTS:-} -Dosgi.framework="file:$(ls "$PLUGINS"/org.eclipse.osgi-*.jar)" \
    -jar "$(ls "$PLUGINS"/org.eclipse.equinox.launcher-*.jar)" \
    -install "$RT" -configuration "$RT/configuration" -data "$RT/workspace" -clean -clearPersistedState -consoleLog "$@"
