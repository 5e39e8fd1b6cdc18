#!/usr/bin/env bash
# Starts the XMPP server stand-in (Debian's prosody, configured by prosody.cfg.lua in this
# folder) unless it is already running, and registers the accounts of accounts.txt.
# Data, pid and log files: /tmp/calvovel-prosody (owned by the prosody user).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
data=/tmp/calvovel-prosody
export CALVOVEL_PROSODY_DIR="$here"
ctl() { prosodyctl --config "$here/prosody.cfg.lua" "$@"; }

mkdir -p "$data"
chown prosody:prosody "$data"
# a pidfile whose process is gone (or a zombie) is stale: prosody will not start over it
if [ -f "$data/prosody.pid" ] && ! grep -qs prosody "/proc/$(cat "$data/prosody.pid")/cmdline"; then
	rm -f "$data/prosody.pid"
fi
grep -v '^#' "$here/accounts.txt" | while read -r user password; do
	[ -n "$user" ] && ctl register "$user" localhost "$password" </dev/null
done
if [ -f "$data/prosody.pid" ]; then
	exit 0
fi
ctl start
