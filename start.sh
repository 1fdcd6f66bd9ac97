#!/usr/bin/env bash
# Builds the app and starts it under Robolectric: bash start.sh [file of Dart-side calls]
# Without a file it reads the calls from standard input, one a line: method {json arguments}
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
  com.cyvalia.monitorplusflutter.start.StartKt "$@"
