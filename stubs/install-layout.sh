#!/usr/bin/env bash
# Lays out a packaged install of the launcher on this (Linux) machine, in the shape the code expects
# of a Windows install (SeedCheck.NEEDED, Launcher, ManagedProcess.javaExecutable, EmbeddedPostgres):
#   runtime/        a jlink runtime of the JDK 25; bin/java copied (not linked) to java.exe and javaw.exe,
#                   so the JVM started through them takes runtime/ as java.home
#   pgsql/bin/*.exe links to Debian's PostgreSQL programs
#   launcher-core.jar, launcher.jar, service-host.jar, desktop-app.jar (launcher.jar and the last two are
#   the stand-ins in stubs/), version.txt, config-repo/
# Usage: stubs/install-layout.sh [--dev] <target folder> [version]
#   --dev      a development layout instead: runtime/ and pgsql/ as above (for -Dlauncher.pgHome), the
#              stand-ins where a build puts them (service-host/target/service-host.jar,
#              desktop-app/target/desktop-app.jar) and config-repo/; no version.txt, no core jars
#   JAVA_HOME  the JDK 25 (jlink); default: /usr/lib/jvm/temurin-25-jdk-*
#   CORE_JAR   the launcher core; default: target/launcher-core.jar of this checkout
#   PG_BIN     PostgreSQL's programs; default: the newest /usr/lib/postgresql/*/bin
# Build first: mvn -B -q -f stubs/pom.xml package && mvn -B -q package -DskipTests
set -euo pipefail
dev=false
if [ "${1:-}" = "--dev" ]; then dev=true; shift; fi
[ $# -ge 1 ] || { echo "usage: $0 [--dev] <target folder> [version]" >&2; exit 2; }
stubs=$(cd "$(dirname "$0")" && pwd)
target=$1
version=${2:-1.0.0}
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
CORE_JAR=${CORE_JAR:-$stubs/../target/launcher-core.jar}
PG_BIN=${PG_BIN:-$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)}

for needed in "$CORE_JAR" "$stubs/boot/target/launcher.jar" "$stubs/service-host/target/service-host.jar" "$stubs/desktop-app/target/desktop-app.jar" \
              "$PG_BIN/postgres" "$JAVA_HOME/bin/jlink"; do
  [ -e "$needed" ] || { echo "missing: $needed" >&2; exit 1; }
done

mkdir -p "$target"
target=$(cd "$target" && pwd)
if [ ! -x "$target/runtime/bin/java.exe" ]; then
  rm -rf "$target/runtime"
  # The modules of the core (jdeps) and of the stand-ins, with what TLS and JNA want at run time.
  "$JAVA_HOME/bin/jlink" --output "$target/runtime" --strip-debug --no-header-files --no-man-pages \
    --add-modules java.base,java.desktop,java.net.http,java.sql,java.management,jdk.httpserver,jdk.management,jdk.unsupported,jdk.crypto.ec,jdk.zipfs,jdk.charsets
  cp "$target/runtime/bin/java" "$target/runtime/bin/java.exe"
  cp "$target/runtime/bin/java" "$target/runtime/bin/javaw.exe"
fi

mkdir -p "$target/pgsql/bin"
for tool in postgres initdb pg_isready psql pg_ctl pg_dump pg_restore; do
  ln -sfn "$PG_BIN/$tool" "$target/pgsql/bin/$tool.exe"
done

if $dev; then
  mkdir -p "$target/service-host/target" "$target/desktop-app/target"
  cp "$stubs/service-host/target/service-host.jar" "$target/service-host/target/service-host.jar"
  cp "$stubs/desktop-app/target/desktop-app.jar" "$target/desktop-app/target/desktop-app.jar"
else
  cp "$CORE_JAR" "$target/launcher-core.jar"
  cp "$stubs/boot/target/launcher.jar" "$target/launcher.jar"
  cp "$stubs/service-host/target/service-host.jar" "$target/service-host.jar"
  cp "$stubs/desktop-app/target/desktop-app.jar" "$target/desktop-app.jar"
  printf '%s\n' "$version" > "$target/version.txt"
fi
rm -rf "$target/config-repo"
cp -r "$stubs/config-repo" "$target/config-repo"
chmod -R a+rX "$target"
if $dev; then echo "laid out $target (development layout)"; else echo "laid out $target (version $version)"; fi
