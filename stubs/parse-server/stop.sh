#!/bin/bash
# Stops what start.sh started: parse-server by its saved pid, then the private PostgreSQL cluster.
cd "$(dirname "$0")"
RUN=/tmp/speakon-backend-$(pwd | md5sum | cut -c1-8) PG=/usr/lib/postgresql/15/bin
if pid=$(cat $RUN/parse.pid 2>/dev/null) && kill $pid 2>/dev/null; then
    while kill -0 $pid 2>/dev/null; do sleep 0.2; done
fi
rm -f $RUN/parse.pid
[ -f $RUN/pg/postmaster.pid ] && runuser -u postgres -- $PG/pg_ctl -D $RUN/pg -m fast -w stop >/dev/null
exit 0
