#!/usr/bin/env bash
# Starts the stand-in DLNA server (Debian's minidlna) on 127.0.0.1:8200 with the clips under media/,
# waits until its device description answers, and prints that URL (the value of -Ddlna.devices).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
run=${MINIDLNA_RUN:-/tmp/fsdmp-minidlna}
if [ -f "$run/minidlna.pid" ] && kill -0 "$(cat "$run/minidlna.pid")" 2>/dev/null; then
  kill "$(cat "$run/minidlna.pid")"; sleep 1
fi
rm -rf "$run"; mkdir -p "$run/db"
sed -e "s|@MEDIA@|$here/media|" -e "s|@RUN@|$run|" "$here/minidlna.conf" > "$run/minidlna.conf"
/usr/sbin/minidlnad -f "$run/minidlna.conf" -P "$run/minidlna.pid" -r
url=http://127.0.0.1:8200/rootDesc.xml
for i in $(seq 1 50); do
  if curl -sf "$url" >/dev/null && grep -q "Scanning .* finished" "$run/minidlna.log"; then
    echo "$url"; exit 0
  fi
  sleep 0.2
done
echo "minidlna did not answer at $url" >&2; cat "$run/minidlna.log" >&2; exit 1
