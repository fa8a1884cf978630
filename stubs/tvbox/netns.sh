#!/usr/bin/env bash
# Stands in for the Wi-Fi network between the phone and the TV box: the phone (the app under
# Robolectric) and the box (stubs/tvbox/TvBox.java) both bind UDP 48689, so the box gets its own
# network namespace "emediabox", joined by a veth pair: phone side 10.86.0.1/24 (root namespace),
# box side 10.86.0.2/24. `up` also starts the box there in the background (log /tmp/tvbox.log,
# pid /tmp/tvbox.pid); `down` stops it and removes the namespace.
# Usage: bash stubs/tvbox/netns.sh up|down   (extra arguments after `up` go to TvBox.java)
# TVBOX_NS, TVBOX_NET (first three octets), TVBOX_VETH, TVBOX_LOG override the names.
set -u
ns=${TVBOX_NS:-emediabox} net=${TVBOX_NET:-10.86.0} veth=${TVBOX_VETH:-tvbox0}
log=${TVBOX_LOG:-/tmp/tvbox.log} pidf=${log%.log}.pid
src=$(cd "$(dirname "$0")" && pwd)/TvBox.java
case "${1:-}" in
up)
	shift
	ip netns add "$ns" || exit 1
	ip link add "$veth" type veth peer name "${veth}b"
	ip link set "${veth}b" netns "$ns"
	ip addr add "$net.1/24" dev "$veth"
	ip link set "$veth" up
	ip -n "$ns" addr add "$net.2/24" dev "${veth}b"
	ip -n "$ns" link set "${veth}b" up
	ip -n "$ns" link set lo up
	ip netns exec "$ns" java "$src" "$@" > "$log" 2>&1 &
	echo $! > "$pidf"
	for i in $(seq 1 60); do grep -q " box " "$log" 2>/dev/null && break; kill -0 "$(cat "$pidf")" 2>/dev/null || break; sleep 0.5; done
	echo "box up at $net.2 (pid $(cat "$pidf"), log $log)"
	;;
down)
	[ -f "$pidf" ] && kill "$(cat "$pidf")" 2>/dev/null
	rm -f "$pidf"
	ip link del "$veth" 2>/dev/null
	ip netns del "$ns" 2>/dev/null
	echo "box down"
	;;
*) echo "usage: $0 up|down" >&2; exit 2 ;;
esac
