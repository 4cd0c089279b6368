#!/bin/sh
# Builds <target>/assets (target dir as $1): a copy of src/main/assets plus Content.sqlite.gz.mp3,
# the gzipped database that sqlite3 builds from schema.sql, Content.sql and derive.sql.
set -e
mkdir -p "$1"
T=$(cd "$1" && pwd)
cd "$(dirname "$0")"
rm -rf "$T/assets" "$T/Content.sqlite"
cp -R ../assets "$T/assets"
cat schema.sql Content.sql derive.sql | sqlite3 -bail "$T/Content.sqlite"
gzip -n -9 -c "$T/Content.sqlite" > "$T/assets/Content.sqlite.gz.mp3"
rm "$T/Content.sqlite"
