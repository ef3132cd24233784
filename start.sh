#!/usr/bin/env bash
# The start command: builds the app, then runs AppRunner, which starts the Driveline stub and the
# app's launcher activity in Robolectric, prints its screen and takes commands (see README).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false @stubs/jvm.options \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.cyvavik.driveline.AppRunner
