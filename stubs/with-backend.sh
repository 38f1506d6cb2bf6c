#!/usr/bin/env bash
# Runs the given command (the tests or the start) from the project's root.
set -euo pipefail
cd "$(dirname "$0")/.."
"$@"
