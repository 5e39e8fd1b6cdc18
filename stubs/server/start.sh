#!/usr/bin/env bash
# Stand-in of the app's API server: starts stubs/server/ApiServer.java in the background (ports 80
# and 443 on 127.0.0.1; log in target/stubs/api-server.log) unless it already answers on port 80,
# then waits until it answers. Run it from anywhere; it works in the project's root.
set -euo pipefail
cd "$(dirname "$0")/../.."

answers() {
    exec 3<>/dev/tcp/127.0.0.1/80 || return 1
    printf 'GET /app/phone/release HTTP/1.0\r\nHost: release.example\r\n\r\n' >&3
    local line=
    read -r -t 5 line <&3 || true
    exec 3<&- 3>&-
    [[ $line == HTTP/* ]]
}

if answers 2>/dev/null; then
    echo "API server stand-in already answers on 127.0.0.1:80"
    exit 0
fi
mkdir -p target/stubs
nohup java stubs/server/ApiServer.java > target/stubs/api-server.log 2>&1 &
pid=$!
for _ in $(seq 1 120); do
    if answers 2>/dev/null; then
        echo "API server stand-in started (pid $pid), log in target/stubs/api-server.log"
        exit 0
    fi
    if ! kill -0 "$pid" 2>/dev/null; then
        echo "API server stand-in did not start:" >&2
        cat target/stubs/api-server.log >&2
        exit 1
    fi
    sleep 0.5
done
echo "API server stand-in does not answer after 60 s; log in target/stubs/api-server.log" >&2
exit 1
