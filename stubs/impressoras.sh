#!/bin/sh
# Stand-in printers for machines with no printer: installs CUPS, starts it and creates two raw
# queues, Laser (the default) and Balcao, whose backend (stubs/arquivo) writes each job to
# /tmp/impressoras/<queue>/job-<id>.prn. Running it again does no harm.
set -e
if ! dpkg -s cups cups-client cups-bsd >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q cups cups-client cups-bsd
fi
install -m 0700 "$(dirname "$0")/arquivo" /usr/lib/cups/backend/arquivo
rodando() { LC_ALL=C lpstat -r 2>/dev/null | grep -q '^scheduler is running'; }
rodando || cupsd
i=0
until rodando; do
    i=$((i + 1))
    [ "$i" -le 30 ] || { echo "cupsd nao respondeu" >&2; exit 1; }
    sleep 1
done
for fila in Laser Balcao; do
    mkdir -p "/tmp/impressoras/$fila"
    lpadmin -p "$fila" -E -v "arquivo:/tmp/impressoras/$fila"
done
lpadmin -d Laser
