#!/usr/bin/env bash
# Starts the app under Robolectric (its host) with the stand-ins of stubs/ up: the TV box in its
# own network namespace, the update server and the crash report server. Launches a launcher
# activity (default MainActivity; give another class as the first argument), runs it for a few
# seconds against the box, and writes a PNG of its screen to target/start.png.
# Usage: bash stubs/start.sh [activity class] [seconds] [id of a view to click before the shot]
# UPDATE_VERSION=2 makes the update stand-in offer a newer version (the box list then shows the
# update dialog instead of picking the box).
set -euo pipefail
cd "$(dirname "$0")/.."
activity=${1:-com.belnenex.emediaprc.MainActivity}
seconds=${2:-6}
click=${3:-}

media=$(mktemp -d)
cp src/main/res/drawable/escreen_icon.png "$media/photo1.png"
cp src/main/res/drawable/connect.png "$media/photo2.png"
cp src/main/res/drawable/wifi_wep.png "$media/photo3.png"
head -c 300000 /dev/urandom > "$media/song1.mp3"
head -c 200000 /dev/urandom > "$media/song2.mp3"
head -c 500000 /dev/urandom > "$media/clip.mp4"
echo "EMedia notes" > "$media/notes.txt"

bash stubs/device/netns.sh up
java stubs/servers/UpdateServer.java "${UPDATE_VERSION:-1}" > /tmp/update-server.log 2>&1 &
update_pid=$!
java stubs/servers/ReportServer.java > /tmp/report-server.log 2>&1 &
report_pid=$!
trap 'kill $update_pid $report_pid 2>/dev/null || true; bash stubs/device/netns.sh down; rm -rf "$media"' EXIT

mkdir -p target
mvn -q -B -o "-Dbuild.dir=${BUILD_DIR:-target}" test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
	-Dstart.activity="$activity" -Dstart.seconds="$seconds" -Dstart.media="$media" \
	-Dstart.png="$PWD/target/start.png" ${click:+-Dstart.click="$click"} -Demediaprc.discovery.address=10.86.0.2
echo "Screen: target/start.png; box log: /tmp/tvbox.log; update server: /tmp/update-server.log; report server: /tmp/report-server.log"
