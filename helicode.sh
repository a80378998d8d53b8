#!/usr/bin/env bash
# Starts helicode (com.cyteto.helios.coding.cli.HelicodeCli) from the build output, in the caller's directory.
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
cp="$here/002_coding/target/helicode-1.0.0.jar:$here/002_coding/target/lib/*"
[ -n "${CLASSPATH:-}" ] && cp="$cp:$CLASSPATH"
exec java ${JAVA_OPTS:-} -cp "$cp" com.cyteto.helios.coding.cli.HelicodeCli "$@"
