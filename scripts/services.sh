#!/usr/bin/env bash
# Installs (when absent) and starts MariaDB and Redis on 127.0.0.1 for the tests and the example,
# and creates the database `product` with its user.
set -euo pipefail
if ! command -v mariadbd >/dev/null 2>&1 || ! command -v redis-server >/dev/null 2>&1; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq mariadb-server redis-server >/dev/null
fi
if ! redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1; then
  redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save ""
fi
if ! mysqladmin --protocol=tcp -h 127.0.0.1 -P 3306 -uproduct -pproduct ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
  (mariadbd-safe --user=mysql --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
  for _ in $(seq 1 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
  mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS product DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'product'@'127.0.0.1' IDENTIFIED BY 'product';
CREATE USER IF NOT EXISTS 'product'@'localhost' IDENTIFIED BY 'product';
GRANT ALL ON product.* TO 'product'@'127.0.0.1';
GRANT ALL ON product.* TO 'product'@'localhost';
SQL
fi
redis-cli -h 127.0.0.1 -p 6379 ping
mysqladmin --protocol=tcp -h 127.0.0.1 -P 3306 -uproduct -pproduct ping
