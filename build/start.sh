#!/usr/bin/env bash
# Starts the app under Robolectric (MainApplication, then MainActivity) and plays the JavaScript side from
# standard input: one call a line, "Module.method [JSON arguments]" (src/test/java/start/StartApp.kt).
# The collector replacement runs alongside, where the hosts file points the SDK's host names: stubs/collector/hosts
# unless -Dcollector.hosts=FILE is given. Other -D arguments go to the JVM as well.
set -euo pipefail
cd "$(dirname "$0")/.."
hosts=stubs/collector/hosts
for arg in "$@"; do
  case "$arg" in -Dcollector.hosts=*) hosts="${arg#-Dcollector.hosts=}" ;; esac
done
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath \
  -Dmdep.includeScope=test -Dmdep.excludeTypes=aar </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -Djdk.net.hosts.file="$hosts" -Djavax.net.ssl.trustStore=stubs/collector/truststore.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit -Dcollector.keystore=stubs/collector/collector.p12 "$@" \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" start.StartAppKt
