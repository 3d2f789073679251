#!/usr/bin/env bash
# Starts the app under Robolectric: serves the podcast host stand-in (stubs/podcast-host) on localhost:8765,
# runs the launcher, prints what it lists and each podcast screen's episodes, and writes PNG screenshots of the
# launcher, a podcast screen and an episode screen to target/screenshots/.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs/podcast-host >/dev/null 2>&1 &
server=$!
trap 'kill "$server"' EXIT
sleep 1
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@" 2>&1 \
  | grep -v -e '^\[Robolectric\] WARN' -e '^Invalid ID'
ls target/screenshots/*.png
