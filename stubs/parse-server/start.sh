#!/bin/bash
# Starts the local backend (stand-in for the app's hosted one): a private PostgreSQL 15 cluster and parse-server
# with the translation stand-in (index.js) on 127.0.0.1:1337. Returns at once if it already runs. Stop: stop.sh.
set -euo pipefail
cd "$(dirname "$0")" && HERE=$(pwd)
RUN=/tmp/speakon-backend-$(pwd | md5sum | cut -c1-8) PG=/usr/lib/postgresql/15/bin PGPORT=5433
DATA=$RUN/pg
health() { curl -sf -o /dev/null http://127.0.0.1:1337/parse/health; }
health && exit 0
[ -d node_modules ] || npm ci --no-audit --no-fund
for _ in $(seq 600); do [ -x $PG/initdb ] && break; sleep 1; done
mkdir -p $RUN && chmod 755 $RUN
as_pg() { runuser -u postgres -- "$@"; }
if [ ! -f $DATA/PG_VERSION ]; then
    rm -rf $DATA && mkdir $DATA && chown postgres: $DATA
    as_pg $PG/initdb -D $DATA -U postgres -A trust -E UTF8 --locale=C.UTF-8 >$RUN/initdb.log
fi
as_pg $PG/pg_ctl -D $DATA status >/dev/null ||
    as_pg $PG/pg_ctl -D $DATA -l $DATA/log -o "-p $PGPORT -k $DATA -c listen_addresses=127.0.0.1" -w start >/dev/null
sql() { as_pg $PG/psql -h $DATA -p $PGPORT -U postgres -tAc "$1"; }
if [ -z "$(sql "SELECT 1 FROM pg_database WHERE datname = 'speakon'")" ]; then
    sql "CREATE ROLE speakon LOGIN PASSWORD 'speakon'" >/dev/null && sql "CREATE DATABASE speakon OWNER speakon" >/dev/null
fi
cd $RUN
if ! kill -0 "$(cat parse.pid 2>/dev/null)" 2>/dev/null; then
    PGPORT=$PGPORT nohup node "$HERE/index.js" >parse.log 2>&1 &
    echo $! >parse.pid
fi
for _ in $(seq 120); do health && exit 0; sleep 0.5; done
echo "parse-server did not answer; see $RUN/parse.log" >&2; exit 1
