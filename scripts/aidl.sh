#!/usr/bin/env bash
# Compiles the service's binder interfaces in src/main/aidl with Debian's aidl into
# target/generated-sources/aidl; Intent, which sendRequest takes, is declared as a parcelable.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/generated-sources/aidl"
echo 'parcelable android.content.Intent;' > "$T/intent.aidl"
for f in src/main/aidl/com/galsario/m360/service/{M360Service,IM360*}.aidl; do
  aidl --lang=java -I src/main/aidl -p "$T/intent.aidl" -o "$T/generated-sources/aidl" "$f"
done
