#!/usr/bin/env bash
# Makes the replacement server's self-signed TLS key (target/stubs/tls.p12) and a trust store that
# holds its certificate (target/stubs/trust.p12) with the JDK's keytool, once. No key is committed.
set -euo pipefail
dir=${1:-target/stubs}
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
"$keytool" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1,dns:updates.example,dns:support.corp.example \
  -keystore "$dir/tls.p12" -storetype PKCS12 -storepass changeit -keypass changeit
"$keytool" -exportcert -alias stub -keystore "$dir/tls.p12" -storepass changeit -file "$dir/stub.cer"
"$keytool" -importcert -noprompt -alias stub -file "$dir/stub.cer" -keystore "$dir/trust.p12" \
  -storetype PKCS12 -storepass changeit
