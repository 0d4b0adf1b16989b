#!/usr/bin/env bash
# Runs a class of the examples module (examples or stand-in servers): run.sh CLASS ARGS...
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)"
export JAVA_HOME
if [ ! -f "$root/examples/target/classpath.txt" ] || [ -n "${REBUILD:-}" ]; then
    mvn -q -B -f "$root/pom.xml" -pl examples -am compile dependency:build-classpath \
        -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime >&2
fi
exec "$JAVA_HOME/bin/java" -cp "$root/examples/target/classes:$(cat "$root/examples/target/classpath.txt")" "$@"
