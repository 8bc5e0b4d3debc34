#!/usr/bin/env bash
# Builds the native video module stand-in (videomodule.c) into the site stand-in's folder under the
# archive name that AppletConfig gives on this platform, with its SHA-1 file beside it.
# Usage: build.sh JAVA_HOME SITE_DIR
set -euo pipefail
java_home=$1 site=$2
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$site"
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$site/jvideoMac_x86.tar" "$here/videomodule.c" -lm
# the hash file holds the 40 hex digits alone, as AppPaths compares them
printf %s "$(sha1sum "$site/jvideoMac_x86.tar" | cut -c1-40)" > "$site/jvideoMac_x86.tar.sha1"
