#!/usr/bin/env bash
# The start command: builds the app, then runs host/apphost/AppHost, which starts the stand-in shop server
# and launches the app from its launcher activity under Robolectric, printing each screen.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/test.classpath)" apphost.AppHost
