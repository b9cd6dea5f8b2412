#!/usr/bin/env bash
# Runs a command on the checkout as the unprivileged user `efuser` (see bin/efuser.sh), in a copy
# of the checkout under /tmp/efuser-work/main that the user owns (its target/ is kept between
# runs). Run directly when not root.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ "$(id -u)" != 0 ]; then exec "$@"; fi
source bin/efuser.sh
WORK=/tmp/efuser-work/main
mkdir -p "$WORK"
find "$WORK" -mindepth 1 -maxdepth 1 ! -name target -exec rm -rf {} +
tar --exclude=./.git --exclude=./target -cf - . | (cd "$WORK" && tar -xf -)
chown -R efuser: /tmp/efuser-work
cd "$WORK"
exec runuser -u efuser -- env HOME="$(getent passwd efuser | cut -d: -f6)" "$@"
