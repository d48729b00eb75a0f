#!/usr/bin/env bash
# Debian packages the build, the tests and the start need (run once, as root).
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
need=(aapt android-framework-res unzip gcc libsqlite3-dev libcurl4-openssl-dev libcjson-dev apache2 openssl)
missing=()
for p in "${need[@]}"; do dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p"); done
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq
  apt-get install -y -qq "${missing[@]}"
fi
# Node.js runs the page-script tests (src/test/js); the machine may already have its own.
command -v npm >/dev/null || { apt-get update -qq; apt-get install -y -qq nodejs npm; }
test -f /usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null
