#!/usr/bin/env bash
# Builds Java/CNS.jar and Java/lib/, and runs every test against the test database (cns_test)
# and an in-process GreenMail server.
set -euo pipefail
cd "$(dirname "$0")/.."
./scripts/db.sh "${CNS_TEST_DB:-cns_test}"
mvn -B -q package
