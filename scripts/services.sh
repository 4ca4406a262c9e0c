#!/usr/bin/env bash
# Starts the servers the library and its tests use: one cluster-enabled Redis node on
# 127.0.0.1:7000 holding every slot, and the local PostgreSQL with the role, database and schema
# named in src/main/resources. Safe to run twice.
set -euo pipefail

ROOT="$(cd "$(dirname "$0")/.." && pwd)"
REDIS_PORT=7000
REDIS_DIR="${TMPDIR:-/tmp}/balance-redis-$REDIS_PORT"
SETTINGS="$ROOT/src/main/resources/database.properties"

MISSING=""
command -v redis-server >/dev/null || MISSING="redis-server redis-tools"
ls /etc/postgresql/*/main >/dev/null 2>&1 || MISSING="$MISSING postgresql"
if [ -n "$MISSING" ]; then
    apt-get update -q && apt-get install -y -q $MISSING
fi

if ! redis-cli -p "$REDIS_PORT" ping >/dev/null 2>&1; then
    mkdir -p "$REDIS_DIR"
    rm -f "$REDIS_DIR/nodes.conf"
    redis-server --port "$REDIS_PORT" --bind 127.0.0.1 --cluster-enabled yes \
        --cluster-announce-ip 127.0.0.1 --cluster-config-file "$REDIS_DIR/nodes.conf" \
        --dir "$REDIS_DIR" --save '' --appendonly no --daemonize yes \
        --logfile "$REDIS_DIR/redis.log"
    for _ in $(seq 50); do
        redis-cli -p "$REDIS_PORT" ping >/dev/null 2>&1 && break
        sleep 0.1
    done
fi
if redis-cli -p "$REDIS_PORT" cluster info | grep -q '^cluster_slots_assigned:0'; then
    redis-cli -p "$REDIS_PORT" cluster addslotsrange 0 16383 >/dev/null
fi
for _ in $(seq 100); do
    redis-cli -p "$REDIS_PORT" cluster info | grep -q '^cluster_state:ok' && break
    sleep 0.1
done
redis-cli -p "$REDIS_PORT" cluster info | grep -q '^cluster_state:ok' || { echo "Redis cluster not ok" >&2; exit 1; }

setting() { sed -n "s/^$1=//p" "$SETTINGS"; }
DB_URL="$(setting db.url)"
DB_NAME="${DB_URL##*/}"
DB_USER="$(setting db.user)"
DB_PASS="$(setting db.password)"

PG_VERSION="$(ls /etc/postgresql | sort -n | tail -1)"
pg_ctlcluster "$PG_VERSION" main status >/dev/null 2>&1 || pg_ctlcluster "$PG_VERSION" main start
for _ in $(seq 50); do
    runuser -u postgres -- psql -qAtc 'select 1' >/dev/null 2>&1 && break
    sleep 0.2
done

pg() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qAt "$@"; }
if [ "$(pg -c "select 1 from pg_roles where rolname = '$DB_USER'")" != 1 ]; then
    pg -c "create role \"$DB_USER\" login password '$DB_PASS'"
fi
if [ "$(pg -c "select 1 from pg_database where datname = '$DB_NAME'")" != 1 ]; then
    pg -c "create database \"$DB_NAME\" owner \"$DB_USER\""
fi
PGPASSWORD="$DB_PASS" PGOPTIONS="--client-min-messages=warning" psql -h 127.0.0.1 -U "$DB_USER" -d "$DB_NAME" -v ON_ERROR_STOP=1 -q \
    -f "$ROOT/src/main/resources/vbClientBalance.sql"
echo "Redis cluster node on 127.0.0.1:$REDIS_PORT and PostgreSQL database $DB_NAME are up."
