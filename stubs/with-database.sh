#!/usr/bin/env bash
# Stand-in for the Oracle database: runs COMMAND... beside a throwaway PostgreSQL server.
# Installs Debian's postgresql when it is missing, starts the server as the user postgres in a fresh
# temporary data directory on localhost (port $PGPORT, 55432 by default) with trust authentication,
# exports BUCKET_JDBC_URL, runs the command, then stops the server, removes the directory and exits
# with the command's status.
# Usage: stubs/with-database.sh COMMAND...
set -eu

if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
bin=$(dirname "$(ls /usr/lib/postgresql/*/bin/initdb | sort -V | tail -n 1)")
port=${PGPORT:-55432}

as_postgres() {
	if [ "$(id -u)" = 0 ]; then
		runuser -u postgres -- "$@"
	else
		"$@"
	fi
}

dir=$(mktemp -d)
[ "$(id -u)" = 0 ] && chown postgres "$dir"
stop() {
	as_postgres "$bin/pg_ctl" -D "$dir/data" -m fast stop >/dev/null 2>&1 || true
	rm -rf "$dir"
}
trap stop EXIT

as_postgres "$bin/initdb" -D "$dir/data" -U postgres -A trust >"$dir/initdb.log" || { cat "$dir/initdb.log"; exit 1; }
as_postgres "$bin/pg_ctl" -D "$dir/data" -l "$dir/server.log" -w \
	-o "-p $port -k $dir -c listen_addresses=localhost" start >/dev/null || { cat "$dir/server.log"; exit 1; }

export BUCKET_JDBC_URL="jdbc:postgresql://localhost:$port/postgres?user=postgres&autosave=always"
status=0
"$@" || status=$?
exit $status
