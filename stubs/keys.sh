#!/usr/bin/env bash
# Makes the Driveline stub's self-signed key for server.example (target/stub/stub.p12) and a trust
# store holding only its certificate (target/stub/truststore.jks). Neither is committed.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/stub
[ -f $dir/truststore.jks ] && exit 0
mkdir -p $dir
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=server.example \
    -ext SAN=dns:server.example -keystore $dir/stub.p12 -storetype PKCS12 -storepass changeit -noprompt
keytool -exportcert -alias stub -keystore $dir/stub.p12 -storepass changeit -file $dir/stub.cer
keytool -importcert -alias stub -file $dir/stub.cer -keystore $dir/truststore.jks -storetype JKS \
    -storepass changeit -noprompt
