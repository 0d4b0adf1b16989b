#!/usr/bin/env bash
# Builds every part and runs all tests: installs what the tests need, then runs Maven with the Temurin JDK.
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)"
export JAVA_HOME
bash scripts/install-sqlite-vec.sh
mvn -B test "$@"
