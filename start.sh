#!/usr/bin/env bash
# Starts the game in the MicroEmulator phone window. Without a display it runs under Xvfb, which
# it installs from Debian's packages when missing, with a font for the Chinese text.
set -euo pipefail
cd "$(dirname "$0")"
if [ -z "${DISPLAY:-}" ]; then
  if ! command -v xvfb-run >/dev/null || ! fc-list :lang=zh | grep -q .; then
    apt-get update -qq && apt-get install -y -qq xvfb fonts-wqy-zenhei
  fi
  exec xvfb-run -a mvn -B -q compile exec:java
fi
exec mvn -B -q compile exec:java
