#!/usr/bin/env bash
# Runs a launcher command; started as root, it runs it as an unprivileged user instead, because
# PostgreSQL's server programs refuse root. The folders the launcher writes - $ProgramData,
# $LOCALAPPDATA and those listed in $LAUNCHER_DATA (spaces between) - are made and given to that user.
#   LAUNCHER_USER  the user (default: postgres, which Debian's PostgreSQL package makes)
# Usage: [ProgramData=...] [LOCALAPPDATA=...] stubs/start-as-user.sh <java.exe> <options...> -jar <jar> [args]
set -euo pipefail
[ $# -ge 1 ] || { echo "usage: $0 <command...>" >&2; exit 2; }
if [ "$(id -u)" -ne 0 ]; then
  exec "$@"
fi
user=${LAUNCHER_USER:-postgres}
for dir in ${ProgramData:-} ${LOCALAPPDATA:-} ${LAUNCHER_DATA:-}; do
  mkdir -p "$dir"
  chown -R "$user:" "$dir"
done
exec setpriv --reuid="$user" --regid="$(id -g "$user")" --init-groups -- "$@"
