#!/usr/bin/env bash
# The start command: the stand-ins (API server, prosody), then the app under Robolectric, its host,
# from LauncherActivity until the next screen settles. Each screen's text is printed and a picture
# of it written under target/screens/. Give a user name and its stored access token to start as a
# past session that logged in (e.g. `bash start.sh demo "Bearer demo-token"`).
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/screens
args=()
[ $# -ge 2 ] && args=("-Dstart.user=$1" "-Dstart.token=$2")
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "${args[@]}"
