#!/usr/bin/env bash
# Installs PostgreSQL 15 with pgvector (built from Debian's pgvector source package of the next release) and starts
# a throwaway cluster on 127.0.0.1 at a free port. Prints the cluster's JDBC URL; stop it with
#   /usr/lib/postgresql/15/bin/pg_ctl -D "$RAG_PG_DATA" stop   (the folder is the second line printed).
set -euo pipefail
pg_bin=/usr/lib/postgresql/15/bin
log() { echo "$@" >&2; }
if [ ! -x "$pg_bin/initdb" ] || [ ! -f /usr/include/postgresql/15/server/postgres.h ]; then
    log "Installing PostgreSQL 15"
    apt-get update >&2
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql-15 postgresql-server-dev-15 make gcc >&2
fi
if [ ! -f /usr/share/postgresql/15/extension/vector.control ]; then
    log "Building pgvector"
    work="$(mktemp -d)"
    mirror="$(awk '/^URIs:/ {print $2; exit}' /etc/apt/sources.list.d/debian.sources)"
    echo "deb-src $mirror trixie main" > "$work/sources.list"
    mkdir -p "$work/lists/partial"
    apt_options=(-o "Dir::Etc::SourceList=$work/sources.list" -o "Dir::Etc::SourceParts=/dev/null" -o "Dir::State::Lists=$work/lists")
    apt-get "${apt_options[@]}" update >&2
    (cd "$work" && apt-get "${apt_options[@]}" source --download-only pgvector >&2)
    tar -xzf "$work"/pgvector_*.orig.tar.gz -C "$work"
    (cd "$work"/pgvector-*/ && make PG_CONFIG="$pg_bin/pg_config" >&2 && make PG_CONFIG="$pg_bin/pg_config" install >&2)
    rm -rf "$work"
fi
data="$(mktemp -d /tmp/rag-pg.XXXXXX)"
chown postgres "$data"
port="$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')"
su postgres -s /bin/sh -c "$pg_bin/initdb -D '$data' -A trust -U postgres" >&2
su postgres -s /bin/sh -c "$pg_bin/pg_ctl -D '$data' -l '$data/server.log' -w -o \"-p $port -h 127.0.0.1 -k '$data'\" start" >&2
echo "jdbc:postgresql://127.0.0.1:$port/postgres?user=postgres"
echo "$data"
