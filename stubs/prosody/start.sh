#!/bin/sh
# Stand-in XMPP server for the taxi passenger app (not the real IM server): starts Debian's prosody with
# stubs/prosody/prosody.cfg.lua in the background unless 127.0.0.1:5222 already answers, then waits for it.
dir=$(cd "$(dirname "$0")" && pwd)
run=/tmp/taxi-stub-prosody
listening() { bash -c 'exec 3<>/dev/tcp/127.0.0.1/5222' 2>/dev/null; }
if listening; then echo "prosody: already listening on 127.0.0.1:5222"; exit 0; fi
command -v prosody >/dev/null 2>&1 || { echo "prosody: not installed (apt-get install prosody)" >&2; exit 1; }
mkdir -p "$run/data" "$run/certs"
setsid nohup prosody -F --config "$dir/prosody.cfg.lua" >"$run/stdout.log" 2>&1 </dev/null &
i=0
while [ $i -lt 150 ]; do
	if listening; then echo "prosody: listening on 127.0.0.1:5222"; exit 0; fi
	sleep 0.1; i=$((i+1))
done
echo "prosody: did not start, see $run/stdout.log" >&2
exit 1
