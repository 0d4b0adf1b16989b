#!/usr/bin/env bash
# Installs the sqlite-vec extension (npm package sqlite-vec-linux-*, 0.1.9) next to the SQLite driver of the
# driver registry stand-in: <drivers home>/sqlite/extensions/sqlite-vec/vec0.so. Outside an OSGi runtime the
# platform names no OS or architecture, so the extension lies directly in that folder.
set -euo pipefail
dest="${DRIVERS_HOME:-$HOME/.renritor/drivers}/sqlite/extensions/sqlite-vec"
if [ -f "$dest/vec0.so" ]; then
    exit 0
fi
case "$(uname -m)" in
    x86_64) package=sqlite-vec-linux-x64 ;;
    aarch64 | arm64) package=sqlite-vec-linux-arm64 ;;
    *) echo "No sqlite-vec build for $(uname -m)" >&2; exit 1 ;;
esac
work="$(mktemp -d)"
trap 'rm -rf "$work"' EXIT
(cd "$work" && npm pack --silent "$package@0.1.9" >/dev/null)
tar -xzf "$work"/*.tgz -C "$work"
mkdir -p "$dest"
cp "$work/package/vec0.so" "$dest/vec0.so"
echo "sqlite-vec installed in $dest"
