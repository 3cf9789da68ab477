#!/usr/bin/env bash
# Starts the stand-ins for the servers that can't be had here:
#  - S3: S3Proxy on a filesystem backend (a bucket is a folder of target/standins/s3, a key a file),
#    HTTP on 127.0.0.1:18081 for s3a, HTTPS on 127.0.0.1:18443 for the AWS SDK client;
#  - Redshift: PostgreSQL on localhost, database warehouse, table rpt.form_questions.
# The warehouse secret goes into every runner's bucket path under the config's secretName.
set -euo pipefail
STUBS=$(cd "$(dirname "$0")" && pwd)
ROOT=$(dirname "$STUBS")
WORK=$STUBS/target/standins
S3=$WORK/s3
mkdir -p "$S3"
key() { sed -n "/^\[${data:-data-tmp}\]/,/^\[/s/^$1 *= *//p" "$STUBS/aws-credentials"; }

# --- PostgreSQL (Redshift stand-in)
command -v pg_ctlcluster >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null; }
PGV=$(ls /etc/postgresql | sort -n | tail -1)
# a machine image may hold a stopped server's pid and socket files; clear them unless the server answers
if ! pg_isready -q; then
  rm -f "/var/lib/postgresql/$PGV/main/postmaster.pid" /var/run/postgresql/.s.PGSQL.5432*
  pg_ctlcluster "$PGV" main start
fi
PGOPTIONS=--client-min-messages=warning runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<'SQL'
SELECT 'CREATE ROLE valnelin LOGIN PASSWORD ''valnelin''' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'valnelin')\gexec
SELECT 'CREATE DATABASE warehouse OWNER valnelin' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'warehouse')\gexec
\c warehouse
CREATE SCHEMA IF NOT EXISTS rpt AUTHORIZATION valnelin;
CREATE TABLE IF NOT EXISTS rpt.form_questions (form_id text, question text, position int);
ALTER TABLE rpt.form_questions OWNER TO valnelin;
SQL
echo '{"url": "jdbc:postgresql://localhost:5432/warehouse", "user": "valnelin", "password": "valnelin"}' > "$WORK/warehouse-secret.json"

# --- buckets: each runner's bucket path (from the code) and the input bucket (from config/model.conf)
CONF=$ROOT/001_valnelin/config/model.conf
SECRET=$(sed -n 's/^ *secretName *= *"\(.*\)"/\1/p' "$CONF")
for path in $(grep -rhoP 'val bucket = "\K[^"]+' "$ROOT/001_valnelin/src/main/scala"); do
  mkdir -p "$S3/$path" && cp "$WORK/warehouse-secret.json" "$S3/$path/$SECRET"
done
mkdir -p "$S3/$(sed -n 's/^ *inLocation *= *"\([^/"]*\).*/\1/p' "$CONF")"

# --- TLS key for the HTTPS endpoint, and the trust store the SDK client uses
if [ ! -f "$WORK/truststore.p12" ]; then
  keytool -genkeypair -alias s3proxy -keyalg RSA -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1,dns:localhost \
    -validity 3650 -storetype PKCS12 -keystore "$WORK/keystore.p12" -storepass changeit
  keytool -exportcert -alias s3proxy -keystore "$WORK/keystore.p12" -storepass changeit -file "$WORK/s3proxy.crt"
  keytool -importcert -noprompt -alias s3proxy -file "$WORK/s3proxy.crt" -storetype PKCS12 \
    -keystore "$WORK/truststore.p12" -storepass changeit
fi

# --- S3Proxy (S3 stand-in), fetched through Maven, kept off the Spark classpath
[ -d "$STUBS/s3proxy/target/lib" ] || mvn -B -q -f "$STUBS/s3proxy/pom.xml" dependency:copy-dependencies -DoutputDirectory=target/lib
cat > "$WORK/s3proxy.properties" <<PROPS
s3proxy.endpoint=http://127.0.0.1:18081
s3proxy.secure-endpoint=https://127.0.0.1:18443
s3proxy.keystore-path=$WORK/keystore.p12
s3proxy.keystore-password=changeit
s3proxy.authorization=aws-v2-or-v4
s3proxy.identity=$(key aws_access_key_id)
s3proxy.credential=$(key aws_secret_access_key)
jclouds.provider=filesystem
jclouds.filesystem.basedir=$S3
PROPS
if ! (exec 3<>/dev/tcp/127.0.0.1/18081) 2>/dev/null; then
  nohup java -Dlogback.configurationFile="$STUBS/s3proxy/logback.xml" -cp "$STUBS/s3proxy/target/lib/*" \
    org.gaul.s3proxy.Main --properties "$WORK/s3proxy.properties" > "$WORK/s3proxy.log" 2>&1 &
  for _ in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/18081) 2>/dev/null && break; sleep 1; done
fi
(exec 3<>/dev/tcp/127.0.0.1/18081) 2>/dev/null || { cat "$WORK/s3proxy.log"; exit 1; }
echo "stand-ins started: S3 at $S3, PostgreSQL database warehouse"
