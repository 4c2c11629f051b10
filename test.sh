#!/usr/bin/env bash
# Runs the tests: starts PostgreSQL and MariaDB (for MySQL) on localhost, each in a fresh temporary
# data folder, installing Debian's packages when they are missing, runs mvn -B test with their JDBC
# URLs in DBM_PGSQL_URL and DBM_MYSQL_URL, and stops both when it ends, pass or fail.
set -e
cd "$(dirname "$0")"
PG_PORT=55432
MY_PORT=53306

pg_bin() {
    ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1
}
packages=""
command -v mariadbd >/dev/null || [ -x /usr/sbin/mariadbd ] || packages="mariadb-server"
[ -x "$(pg_bin)/initdb" ] || packages="$packages postgresql"
if [ -n "$packages" ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y $packages
fi
PATH="$PATH:/usr/sbin:$(pg_bin)"

my_pid=""
tmp=$(mktemp -d)
chmod 755 "$tmp"
stop() {
    su postgres -s /bin/sh -c "pg_ctl -D $tmp/pg -m fast -w stop" >/dev/null 2>&1 || true
    [ -z "$my_pid" ] || { kill "$my_pid" && wait "$my_pid"; } 2>/dev/null || true
    rm -rf "$tmp"
}
trap stop EXIT

mkdir "$tmp/pg"
chown postgres "$tmp/pg"
su postgres -s /bin/sh -c "initdb -D $tmp/pg -U postgres -A trust >/dev/null"
su postgres -s /bin/sh -c "pg_ctl -D $tmp/pg -l $tmp/pg/log -w \
    -o '-p $PG_PORT -k $tmp/pg -c listen_addresses=localhost' start >/dev/null"
psql -q -h localhost -p $PG_PORT -U postgres \
    -c "CREATE USER dbm PASSWORD 'dbm'" -c "CREATE DATABASE dbm OWNER dbm"

mariadb-install-db --no-defaults --user=root --datadir="$tmp/my" \
    --auth-root-authentication-method=normal >/dev/null
mariadbd --no-defaults --user=root --datadir="$tmp/my" --port=$MY_PORT --bind-address=localhost \
    --socket="$tmp/my.sock" --log-error="$tmp/my.log" &
my_pid=$!
for i in $(seq 60); do
    mariadb-admin --socket="$tmp/my.sock" -u root ping >/dev/null 2>&1 && break
    sleep 1
done
mariadb --socket="$tmp/my.sock" -u root -e "CREATE DATABASE dbm;
    CREATE USER 'dbm'@'localhost' IDENTIFIED BY 'dbm'; GRANT ALL ON dbm.* TO 'dbm'@'localhost'"

export DBM_PGSQL_URL="jdbc:postgresql://localhost:$PG_PORT/dbm?user=dbm&password=dbm"
export DBM_MYSQL_URL="jdbc:mariadb://localhost:$MY_PORT/dbm?user=dbm&password=dbm"
mvn -B test
