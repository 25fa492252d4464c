#!/usr/bin/env bash
# The project's two commands, with the machine's JDK 25 (found by glob, so x86 and Arm both work):
#   ./run.sh test   builds everything and runs the tests
#   ./run.sh        builds the mod and starts it in the stand-in host; host actions come on standard input
set -euo pipefail
cd "$(dirname "$0")"
if [ -z "${JAVA_HOME:-}" ] || ! "$JAVA_HOME/bin/java" -version 2>&1 | grep -q 'version "25'; then
    JAVA_HOME=$(ls -d /usr/lib/jvm/*25* 2>/dev/null | head -n 1)
    export JAVA_HOME
fi
# Native dialogs of the mod (LWJGL's tinyfd) go to the stand-in zenity, answered by the host's `dialog` action.
export PATH="$PWD/stubs/bin:$PATH"
# The client's GL context needs a display: without one, run on a virtual X display, or stop when xvfb is not there.
if [ -z "${DISPLAY:-}" ]; then
    if ! command -v xvfb-run >/dev/null 2>&1; then
        echo "run.sh: the client needs a display (DISPLAY is not set); Debian's xvfb package gives one." >&2
        exit 1
    fi
    exec xvfb-run -a "$0" "$@"
fi
if [ "${1:-}" = test ]; then
    exec mvn -B -ntp test
fi
mvn -B -q -ntp -DskipTests package >&2
exec "$JAVA_HOME/bin/java" -cp "mod/target/classes:$(cat mod/target/classpath.txt)" standin.Launcher "$@"
