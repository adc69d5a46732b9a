#!/usr/bin/env bash
# The start: brings up the stand-in DLNA server, then has Robolectric (the host) create DlnaApp and
# start Initializer with ACTION_MAIN on the tablet, as a user does from the launcher. It prints each
# screen it passes and saves screenshots under target/.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/minidlna/start.sh
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@"
