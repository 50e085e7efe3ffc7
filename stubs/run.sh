#!/usr/bin/env bash
# Starts the stand-ins for a run: the provider on http://127.0.0.1:${PORT:-8080} and the HTTPS hosts
# on 127.0.0.1:443 (root needed), with their logs, certificate, trust store and hosts file in
# target/stubs. Stops both on Ctrl-C.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/stubs
python3 stubs/provider.py "${PORT:-8080}" > target/stubs/provider.log 2>&1 &
python3 stubs/hosts.py target/stubs stubs/update-offer.json > target/stubs/hosts.log 2>&1 &
trap 'kill $(jobs -p) 2> /dev/null' EXIT INT TERM
wait
