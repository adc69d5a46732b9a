#!/usr/bin/env bash
# Stops the stand-in DLNA server started by start.sh.
run=${MINIDLNA_RUN:-/tmp/fsdmp-minidlna}
if [ -f "$run/minidlna.pid" ]; then
  kill "$(cat "$run/minidlna.pid")" 2>/dev/null || true
fi
