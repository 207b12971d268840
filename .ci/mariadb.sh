#!/usr/bin/env bash
# Starts or stops a private MariaDB server on 127.0.0.1 for the tests: .ci/mariadb.sh start|stop
# Data lives in ${HG_MARIADB_DIR:-/tmp/hg-mariadb}; port ${HG_MARIADB_PORT:-3307}; database and user
# "hg" with password "hg" (a second database "hg2" for the migration tests).
set -eu
DIR=${HG_MARIADB_DIR:-/tmp/hg-mariadb}
PORT=${HG_MARIADB_PORT:-3307}
SOCK=$DIR/mariadb.sock
case "${1:-start}" in
start)
    if [ -S "$SOCK" ] && mariadb -S "$SOCK" -uroot -e 'select 1' >/dev/null 2>&1; then exit 0; fi
    mkdir -p "$DIR"
    if [ ! -d "$DIR/data/mysql" ]; then
        mariadb-install-db --no-defaults --datadir="$DIR/data" --user="$(id -un)" --auth-root-authentication-method=normal >"$DIR/install.log" 2>&1
    fi
    mariadbd --no-defaults --datadir="$DIR/data" --socket="$SOCK" --port="$PORT" --bind-address=127.0.0.1 \
        --pid-file="$DIR/mariadb.pid" --user="$(id -un)" --skip-log-bin >"$DIR/server.log" 2>&1 &
    for _ in $(seq 1 60); do
        mariadb -S "$SOCK" -uroot -e 'select 1' >/dev/null 2>&1 && break
        sleep 0.5
    done
    mariadb -S "$SOCK" -uroot <<SQL
CREATE DATABASE IF NOT EXISTS hg;
CREATE DATABASE IF NOT EXISTS hg2;
CREATE USER IF NOT EXISTS 'hg'@'127.0.0.1' IDENTIFIED BY 'hg';
CREATE USER IF NOT EXISTS 'hg'@'localhost' IDENTIFIED BY 'hg';
GRANT ALL ON hg.* TO 'hg'@'127.0.0.1';
GRANT ALL ON hg2.* TO 'hg'@'127.0.0.1';
GRANT ALL ON hg.* TO 'hg'@'localhost';
GRANT ALL ON hg2.* TO 'hg'@'localhost';
FLUSH PRIVILEGES;
SQL
    ;;
stop)
    if [ -f "$DIR/mariadb.pid" ]; then kill "$(cat "$DIR/mariadb.pid")" 2>/dev/null || true; fi
    ;;
esac
