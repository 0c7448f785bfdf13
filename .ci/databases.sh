#!/usr/bin/env bash
# Test databases of the JDBC connector tests (001_com, package wrappers.Jdbc).
#   .ci/databases.sh        installs PostgreSQL and MariaDB if missing, starts them on 127.0.0.1 only
#                           (PostgreSQL port 55432, MariaDB port 53306, data under $DB_ROOT) and loads
#                           001_com/src/test/resources/databases/testdb.sql into database dftest of each,
#                           owned by user dftest, password dftest (test credentials, nothing else).
#   .ci/databases.sh stop   stops both.
# Run as root (Debian); safe to run again: a running server is kept, the test database is reloaded.
set -euo pipefail
cd "$(dirname "$0")/.."
DB_ROOT=${DB_ROOT:-/tmp/ci-databases}
PG_PORT=55432
MY_PORT=53306
SQL=$PWD/001_com/src/test/resources/databases/testdb.sql
PG_DIR=$DB_ROOT/pg
MY_DIR=$DB_ROOT/mariadb
MY_SOCK=$MY_DIR/mysqld.sock
cd /tmp  # the servers run as other users

pg_bin() { ls /usr/lib/postgresql/*/bin/initdb 2>/dev/null | sort -V | tail -n 1 | xargs -r dirname; }
my_bin() { command -v mariadbd || command -v mysqld || ls /usr/sbin/mariadbd /usr/sbin/mysqld 2>/dev/null | head -n 1; }
as_pg() { runuser -u postgres -- "$@"; }

if [ "${1:-start}" = stop ]; then
  b=$(pg_bin)
  if [ -n "$b" ] && [ -f "$PG_DIR/data/postmaster.pid" ]; then as_pg "$b/pg_ctl" -D "$PG_DIR/data" -m fast -w stop; fi
  if [ -f "$MY_DIR/mysqld.pid" ]; then
    pid=$(cat "$MY_DIR/mysqld.pid"); kill "$pid" 2>/dev/null || true
    for _ in $(seq 60); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  fi
  exit 0
fi

# install what is missing (one apt-get update)
need=()
[ -n "$(pg_bin)" ] || need+=(postgresql)
[ -n "$(my_bin)" ] || need+=(mariadb-server)
if [ ${#need[@]} -gt 0 ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update
  apt-get install -y "${need[@]}"
fi

# PostgreSQL: own cluster, run as user postgres
b=$(pg_bin)
mkdir -p "$PG_DIR"; chown postgres: "$PG_DIR"
if [ ! -f "$PG_DIR/data/PG_VERSION" ]; then
  as_pg "$b/initdb" -D "$PG_DIR/data" -U postgres --auth-local=trust --auth-host=scram-sha-256 >/dev/null
fi
if ! as_pg "$b/pg_ctl" -D "$PG_DIR/data" status >/dev/null 2>&1; then
  as_pg "$b/pg_ctl" -D "$PG_DIR/data" -l "$PG_DIR/server.log" -w \
    -o "-c listen_addresses=127.0.0.1 -p $PG_PORT -c unix_socket_directories=$PG_DIR" start
fi
psql_pg() { as_pg psql -h "$PG_DIR" -p $PG_PORT -v ON_ERROR_STOP=1 -q "$@"; }
psql_pg -U postgres -d postgres <<'EOF'
SELECT 'CREATE ROLE dftest LOGIN' WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'dftest') \gexec
ALTER ROLE dftest PASSWORD 'dftest';
DROP DATABASE IF EXISTS dftest;
CREATE DATABASE dftest OWNER dftest;
EOF
psql_pg -U dftest -d dftest < "$SQL"

# MariaDB: own data dir, run as user mysql, root reaches it through the socket
m=$(my_bin)
mkdir -p "$MY_DIR"; chown mysql: "$MY_DIR"
if [ ! -d "$MY_DIR/data/mysql" ]; then
  install_db=$(command -v mariadb-install-db || command -v mysql_install_db)
  "$install_db" --user=mysql --datadir="$MY_DIR/data" --skip-test-db >/dev/null
fi
cli=$(command -v mariadb || command -v mysql)
if ! "$cli" --socket="$MY_SOCK" -u root -e 'SELECT 1' >/dev/null 2>&1; then
  "$m" --no-defaults --user=mysql --datadir="$MY_DIR/data" --bind-address=127.0.0.1 --port=$MY_PORT \
    --socket="$MY_SOCK" --pid-file="$MY_DIR/mysqld.pid" --log-error="$MY_DIR/server.log" </dev/null >/dev/null 2>&1 &
  for _ in $(seq 60); do "$cli" --socket="$MY_SOCK" -u root -e 'SELECT 1' >/dev/null 2>&1 && break; sleep 0.5; done
fi
"$cli" --socket="$MY_SOCK" -u root <<'EOF'
CREATE USER IF NOT EXISTS 'dftest'@'%' IDENTIFIED BY 'dftest';
DROP DATABASE IF EXISTS dftest;
CREATE DATABASE dftest;
GRANT ALL ON dftest.* TO 'dftest'@'%';
EOF
"$cli" --socket="$MY_SOCK" -u root dftest < "$SQL"
echo "PostgreSQL on 127.0.0.1:$PG_PORT and MariaDB on 127.0.0.1:$MY_PORT, database dftest, user dftest"
