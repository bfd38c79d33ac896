#!/usr/bin/env bash
# STAND-IN (stubs/): prepara en esta máquina los servicios que sustituyen a los de producción.
# - Oracle Database: PostgreSQL de Debian en loopback (127.0.0.1:5432), usuario, clave y base
#   de datos "sicas", con el esquema de informes (src/main/sql/informes.sql) cargado de nuevo.
# Instala lo que falte con apt-get. Se puede ejecutar tantas veces como se quiera.
set -euo pipefail
cd "$(dirname "$0")/.."

instala() {
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q "$@" >/dev/null 2>&1 || {
        apt-get update -q >/dev/null
        DEBIAN_FRONTEND=noninteractive apt-get install -y -q "$@" >/dev/null
    }
}

# --- PostgreSQL (Oracle) ---
command -v pg_ctlcluster >/dev/null || instala postgresql
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$ver main" || pg_createcluster "$ver" main >/dev/null
pg_ctlcluster "$ver" main status >/dev/null 2>&1 || pg_ctlcluster "$ver" main start
psql_pg() { su postgres -c "psql -q -tA -c \"$1\""; }
[ "$(psql_pg "SELECT 1 FROM pg_roles WHERE rolname='sicas'")" = 1 ] \
    || psql_pg "CREATE ROLE sicas LOGIN PASSWORD 'sicas'"
[ "$(psql_pg "SELECT 1 FROM pg_database WHERE datname='sicas'")" = 1 ] \
    || psql_pg "CREATE DATABASE sicas OWNER sicas"
PGOPTIONS="-c client_min_messages=warning" PGPASSWORD=sicas psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -U sicas -d sicas \
    -f src/main/sql/informes.sql >/dev/null
echo "PostgreSQL $ver en 127.0.0.1:5432, base de datos sicas con el esquema de informes."

# --- Impresoras (CUPS con cups-pdf) y pantalla virtual (Xvfb :99) ---
stubs/impresoras.sh
