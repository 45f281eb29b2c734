#!/usr/bin/env bash
# Prepares MariaDB on this machine for GoLocusLoader: installs and starts the server where needed,
# creates database human_ncbi_b36 and user GOTERM, and loads src/main/resources/schema.sql.
# Run as root; running it again does no harm.
set -euo pipefail
cd "$(dirname "$0")"

if [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
install -d -o mysql -g mysql /run/mysqld
start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd -- --user=mysql
for i in $(seq 60); do
  mariadb -e 'SELECT 1' >/dev/null 2>&1 && break
  sleep 1
done

mariadb -e 'CREATE DATABASE IF NOT EXISTS human_ncbi_b36'
for host in localhost 127.0.0.1 ::1; do
  mariadb -e "CREATE USER IF NOT EXISTS 'GOTERM'@'$host' IDENTIFIED BY 'DB_PASSWORD';
              GRANT ALL ON human_ncbi_b36.* TO 'GOTERM'@'$host';"
done
mariadb human_ncbi_b36 < src/main/resources/schema.sql
