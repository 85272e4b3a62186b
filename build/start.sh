#!/usr/bin/env bash
# Starts the app under Robolectric (MainApplication, then MainActivity) and plays the JavaScript side from
# standard input: one call a line, "Module.method [JSON arguments]" (src/test/java/start/StartApp.kt).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath \
  -Dmdep.includeScope=test -Dmdep.excludeTypes=aar </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" start.StartAppKt
