#!/bin/bash
# Stand-in for the load controller on the RS485 bus (see stubs/DeviceStandIn.java): builds the pty
# parity library if needed and puts the device stand-in on the port /dev/ttyRS485 until stopped.
# Usage: stubs/device-standin.sh [eight hex bytes: the registers 00..07]
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f target/libptyparity.so ]; then
    mkdir -p target
    gcc -shared -fPIC -o target/libptyparity.so stubs/ptyparity.c
fi
exec socat pty,raw,echo=0,link=/dev/ttyRS485 EXEC:"java stubs/DeviceStandIn.java $*"
