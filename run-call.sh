#!/bin/bash
# A two-phone call on this machine: the server stand-in (stubs/server), then two phones, each the
# app under Robolectric with its own data and the host stand-in (stubs/host), in its own process
# (ru.zalvolia.voice.PhoneRun). Prints each step and the outcome; screenshots go to the build dir.
#   ./run-call.sh          (BUILD_DIR=... for another build directory)
set -u
cd "$(dirname "$0")"
B=${BUILD_DIR:-$PWD/target}
mkdir -p "$B"
echo "building (mvn test-compile; log: $B/run-call-build.log)"
mvn -B -Dbuild.dir="$B" test-compile dependency:build-classpath -Dmdep.outputFile="$B/run-call.cp" \
    > "$B/run-call-build.log" 2>&1 || { tail -30 "$B/run-call-build.log"; exit 1; }
java -cp "$B/classes" server.VoiceServer 0 > "$B/server.log" 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for i in $(seq 50); do grep -q "^VoiceServer" "$B/server.log" && break; sleep 0.1; done
URL=$(sed -n 's/^VoiceServer \([^ ]*\) .*/\1/p' "$B/server.log")
echo "server stand-in at $URL (log: $B/server.log)"
phone() { # role wmid peer
    java -cp "$B/test-classes:$B/classes:$B/monitor-aar/classes.jar:$(cat "$B/run-call.cp")" \
        -Drobolectric.usePreinstrumentedJars=false -Djava.library.path="$B" -Dvoice.server="$URL" \
        -Dphone=$1 -Dwmid=$2 -Dpeer=$3 -Dshots="$B" org.junit.runner.JUnitCore ru.zalvolia.voice.PhoneRun \
        2> "$B/phone-$1.log" | sed -u "s/^\.*//" | grep --line-buffered -v "^JUnit version\|^$\|^Time:" \
        | sed -u "s/^/[$1] /" | tee "$B/phone-$1.out"
}
rm -f "$B"/call-*
phone callee 210000000002 210000000001 &
CALLEE=$!
phone caller 210000000001 210000000002
wait $CALLEE
sas() { sed -n 's/.*OUTCOME ok, SAS \(.*\)/\1/p' "$B/phone-$1.out"; }
if [ -n "$(sas caller)" ] && [ "$(sas caller)" = "$(sas callee)" ]; then
    echo "OUTCOME: call placed, answered, voice both ways, hung up; both phones showed SAS $(sas caller)"
else
    echo "OUTCOME: FAILED (logs: $B/phone-caller.log, $B/phone-callee.log, $B/server.log)"
    exit 1
fi
