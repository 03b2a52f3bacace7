#!/usr/bin/env bash
# Stand-in for the Oracle database: MariaDB 10.11 (Debian's mariadb-server) in sql_mode=ORACLE on
# 127.0.0.1:3307. Installs it if missing, initialises a data folder, starts it (as root) and
# loads stubs/schema.sql afresh (database "expense", user expense/expense).
set -euo pipefail
cd "$(dirname "$0")"
DIR=${DB_DIR:-/tmp/expense-mariadb}
SOCK=$DIR/mysqld.sock
if ! command -v mariadbd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin --socket="$SOCK" ping >/dev/null 2>&1; then
  if [ ! -d "$DIR/mysql" ]; then
    mkdir -p "$DIR" && chown mysql:mysql "$DIR"
    mariadb-install-db --user=mysql --datadir="$DIR" >/dev/null
  fi
  setsid mariadbd --user=mysql --datadir="$DIR" --socket="$SOCK" --pid-file="$DIR/mysqld.pid" \
    --port=3307 --bind-address=127.0.0.1 --sql-mode=ORACLE --log-error="$DIR/error.log" </dev/null >/dev/null 2>&1 &
  for _ in $(seq 60); do mariadb-admin --socket="$SOCK" ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb --socket="$SOCK" < schema.sql
echo "MariaDB stand-in ready on 127.0.0.1:3307"
