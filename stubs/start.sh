#!/usr/bin/env bash
# Builds the project, starts the site and S3 stand-ins on 127.0.0.1, and opens PAGE (the example
# page by default) in the browser host stand-in. Type page calls such as RECORD_VIDEO on standard
# input; 'quit' or closing the window leaves the page and stops the stand-ins.
set -euo pipefail
cd "$(dirname "$0")/.."
page=${1:-http://127.0.0.1:${SITE_PORT:-8089}/index.html}
mvn -q -B -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java_cmd=(java --limit-modules java.se,jdk.httpserver -cp "target/classes:$(cat target/classpath.txt)")
"${java_cmd[@]}" -Dsite.port="${SITE_PORT:-8089}" -Dsite.dir=target/site standin.SiteServer &
site=$!
"${java_cmd[@]}" -Ds3.dir=target/s3 standin.S3Server &
s3=$!
trap 'kill $site $s3 2>/dev/null' EXIT
sleep 1
"${java_cmd[@]}" standin.BrowserHost "$page"
