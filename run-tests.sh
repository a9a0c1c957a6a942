#!/bin/bash
# Builds the project and runs all its tests. The build fetches what it needs first; the tests then
# run offline inside a network namespace made for the run (the UPnP tests discover over multicast,
# which must not leave this machine), under Xvfb with a tray host.
set -euo pipefail
cd "$(dirname "$0")"
case "${1:-}" in
--in-namespace)
	ip link set lo up
	ip link add v0 type veth peer name v1
	ip addr add 192.0.2.1/24 dev v0
	ip addr add 192.0.2.2/24 dev v1
	ip link set v0 up
	ip link set v1 up
	ip route add 224.0.0.0/4 dev v0
	exec xvfb-run -a -s "-screen 0 1280x800x24" "$0" --under-xvfb
	;;
--under-xvfb)
	trayer --edge top --align right --widthtype pixel --width 100 --height 24 &
	tray=$!
	code=0
	mvn -B -o verify || code=$?
	kill "$tray"
	exit "$code"
	;;
esac
mvn -B -q install -DskipTests
exec unshare --net "$0" --in-namespace
