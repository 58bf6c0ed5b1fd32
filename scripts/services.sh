#!/usr/bin/env bash
# Starts Redis and PostgreSQL on loopback (Debian's packages), creates the database "security"
# (user postgres, password postgres) and applies the schema. Run as root.
set -euo pipefail
cd "$(dirname "$0")/.."

redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no
for i in $(seq 50); do redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break; sleep 0.2; done

ver=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
pg_lsclusters -h | grep -q "^$ver main" || pg_createcluster "$ver" main
pg_ctlcluster "$ver" main start 2>/dev/null || true
for i in $(seq 50); do su postgres -c "psql -qAtc 'select 1'" >/dev/null 2>&1 && break; sleep 0.2; done
su postgres -c "psql -qc \"alter user postgres password 'postgres'\""
su postgres -c "psql -qAtc \"select 1 from pg_database where datname = 'security'\"" | grep -q 1 \
  || su postgres -c "createdb security"
if [ -f src/main/resources/schema.sql ]; then
  su postgres -c "PGOPTIONS=--client-min-messages=warning psql -q -v ON_ERROR_STOP=1 -d security" < src/main/resources/schema.sql
fi
