#!/bin/sh
# Stand-in for the gauge binary (stubs/gauge); a jar follows this header. Needs java 11+ (JAVA_HOME or PATH).
if [ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/java" ]; then exec "$JAVA_HOME/bin/java" -cp "$0" stub.gauge.Main "$@"; fi
exec java -cp "$0" stub.gauge.Main "$@"
