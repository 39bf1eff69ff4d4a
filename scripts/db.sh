#!/usr/bin/env bash
# Starts MariaDB, the stand-in for the product's MySQL server: a private server run as root on
# 127.0.0.1 with its own data folder (.db/), no system service needed. Creates the databases
# named as arguments (default: the one of config/apm.ini) with the user of config/apm.ini and
# loads sql/schema.sql into each. Installs MariaDB from Debian's packages when it is missing.
set -euo pipefail
cd "$(dirname "$0")/.."
ini=config/apm.ini
setting() { sed -n "s/^$1 *= *//p" "$ini" | head -n 1; }
port=$(setting resources.db.params.port)
dbuser=$(setting resources.db.params.username)
dbpassword=$(setting resources.db.params.password)
data=$PWD/.db
socket=$data/mysqld.sock

if ! command -v mariadbd >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if [ ! -d "$data/mysql" ]; then
	mariadb-install-db --user=root --datadir="$data" --auth-root-authentication-method=socket \
		--lower-case-table-names=1 >/dev/null
fi
if ! mariadb-admin --socket="$socket" -uroot ping >/dev/null 2>&1; then
	mariadbd --user=root --datadir="$data" --socket="$socket" --pid-file="$data/mysqld.pid" \
		--bind-address=127.0.0.1 --port="$port" --lower-case-table-names=1 \
		--log-error="$data/error.log" >/dev/null 2>&1 &
	for i in $(seq 60); do
		mariadb-admin --socket="$socket" -uroot ping >/dev/null 2>&1 && break
		sleep 1
	done
fi
mkdir -p "$(setting resources.file.report_path)" "$(setting resources.file.background_log_path)"

for db in "${@:-$(setting resources.db.params.dbname)}"; do
	mariadb --socket="$socket" -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\` CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
CREATE USER IF NOT EXISTS '$dbuser'@'127.0.0.1' IDENTIFIED BY '$dbpassword';
CREATE USER IF NOT EXISTS '$dbuser'@'localhost' IDENTIFIED BY '$dbpassword';
GRANT ALL ON \`$db\`.* TO '$dbuser'@'127.0.0.1';
GRANT ALL ON \`$db\`.* TO '$dbuser'@'localhost';
SQL
	mariadb --socket="$socket" -uroot "$db" < sql/schema.sql
done
echo "MariaDB is up on 127.0.0.1:$port (databases: ${*:-$(setting resources.db.params.dbname)})"
