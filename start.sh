#!/usr/bin/env bash
# The start: builds the app and runs it on the stand-in device (Robolectric), one action a line
# from standard input. See README.md.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -ntp test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.telretra.tigrignaaudiobible.device.Start
