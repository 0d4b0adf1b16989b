#!/usr/bin/env bash
# Builds every part and runs all tests: installs sqlite-vec, starts a throwaway PostgreSQL with pgvector (its URL
# reaches the tests as RAG_PG_URL), then runs Maven with the Temurin JDK.
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)"
export JAVA_HOME
bash scripts/install-sqlite-vec.sh
pg_info="$(bash scripts/start-postgres.sh)"
RAG_PG_URL="$(sed -n 1p <<< "$pg_info")"
pg_data="$(sed -n 2p <<< "$pg_info")"
export RAG_PG_URL
trap 'su postgres -s /bin/sh -c "/usr/lib/postgresql/15/bin/pg_ctl -D $pg_data -m fast stop" >/dev/null' EXIT
mvn -B test "$@"
