#!/usr/bin/env bash
# Puts the TV box stand-in (TvBox.java) on a network of its own: the phone (the app under
# Robolectric) and the box both bind UDP 48689, so the box lives in the network namespace
# "emediabox" at 10.86.0.2, joined by a veth pair to this machine at 10.86.0.1.
# Usage: bash stubs/device/netns.sh up|down     (box log: /tmp/tvbox.log)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
case "${1:-}" in
up)
	if ! ip netns list | grep -qw emediabox; then
		ip netns add emediabox
		ip link add emedia0 type veth peer name emedia1
		ip link set emedia1 netns emediabox
		ip addr add 10.86.0.1/24 dev emedia0
		ip link set emedia0 up
		ip netns exec emediabox ip addr add 10.86.0.2/24 dev emedia1
		ip netns exec emediabox ip link set emedia1 up
		ip netns exec emediabox ip link set lo up
	fi
	if [ ! -f /tmp/tvbox.pid ] || ! kill -0 "$(cat /tmp/tvbox.pid)" 2>/dev/null; then
		ip netns exec emediabox java "$here/TvBox.java" > /tmp/tvbox.log 2>&1 &
		echo $! > /tmp/tvbox.pid
		for _ in $(seq 50); do grep -q "commands" /tmp/tvbox.log 2>/dev/null && break; sleep 0.2; done
	fi
	echo "box up at 10.86.0.2 (log /tmp/tvbox.log)"
	;;
down)
	[ -f /tmp/tvbox.pid ] && kill "$(cat /tmp/tvbox.pid)" 2>/dev/null || true
	rm -f /tmp/tvbox.pid
	ip netns del emediabox 2>/dev/null || true
	ip link del emedia0 2>/dev/null || true
	echo "box down"
	;;
*)
	echo "usage: $0 up|down" >&2
	exit 2
	;;
esac
