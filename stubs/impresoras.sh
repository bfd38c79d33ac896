#!/usr/bin/env bash
# STAND-IN (stubs/): sustituye a las impresoras de la oficina.
# - CUPS de Debian (cupsd) con impresoras virtuales cups-pdf: IMPRESORA_A, IMPRESORA_B y la
#   impresora por defecto IMPRESORA_DEFECTO. Un informe impreso queda como fichero PDF en
#   /var/spool/cups-pdf/<impresora>/ (un fichero por trabajo; el nombre lleva el título y
#   el número del trabajo, p. ej. Solicitud_de_informe.__ESORA_DEFECTO-job_2.pdf).
# - Xvfb en la pantalla :99 (si no está ya) para el diálogo de impresión de AWT: las pruebas
#   del diálogo se ejecutan con DISPLAY=:99 y se saltan sin pantalla.
# Instala lo que falte con apt-get. Se puede ejecutar tantas veces como se quiera.
set -euo pipefail

instala() {
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q "$@" >/dev/null 2>&1 || {
        apt-get update -q >/dev/null
        DEBIAN_FRONTEND=noninteractive apt-get install -y -q "$@" >/dev/null
    }
}

command -v cupsd >/dev/null || instala cups
[ -x /usr/lib/cups/backend/cups-pdf ] || instala printer-driver-cups-pdf
command -v lpr >/dev/null || instala cups-bsd   # Java entrega los trabajos con /usr/bin/lpr
command -v Xvfb >/dev/null || instala xvfb

pgrep -x cupsd >/dev/null || cupsd
for i in $(seq 50); do lpstat -r >/dev/null 2>&1 && break; sleep 0.2; done

ppd=$(lpinfo -m | awk '/CUPS-PDF_opt/ {print $1; exit}')
for nombre in IMPRESORA_A IMPRESORA_B IMPRESORA_DEFECTO; do
    # cups-pdf:/NOMBRE lee /etc/cups/cups-pdf-NOMBRE.conf: cada impresora tiene su carpeta.
    printf 'Out /var/spool/cups-pdf/%s\nLabel 2\nGrp lpadmin\n' "$nombre" \
        > "/etc/cups/cups-pdf-$nombre.conf"
    lpstat -v "$nombre" >/dev/null 2>&1 \
        || lpadmin -p "$nombre" -E -v "cups-pdf:/$nombre" -m "$ppd"
done
lpadmin -d IMPRESORA_DEFECTO

if ! pgrep -f "^Xvfb :99" >/dev/null; then
    nohup Xvfb :99 -screen 0 1280x1024x24 -nolisten tcp >/dev/null 2>&1 &
    for i in $(seq 50); do [ -e /tmp/.X11-unix/X99 ] && break; sleep 0.2; done
fi
echo "CUPS: $(lpstat -e | tr '\n' ' ')(por defecto IMPRESORA_DEFECTO), PDF en /var/spool/cups-pdf/<impresora>/; Xvfb en :99."
