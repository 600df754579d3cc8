-- Stand-in XMPP server config for the taxi passenger app (not the real IM server): Debian's prosody on
-- 127.0.0.1:5222, domain "localhost" (= the app's openfire_url/openfire_name), plain auth without TLS,
-- accounts made by the backend stand-in (prosodyctl register). Started by stubs/prosody/start.sh.
run_as_root = true
pidfile = "/tmp/taxi-stub-prosody/prosody.pid"
data_path = "/tmp/taxi-stub-prosody/data"
certificates = "/tmp/taxi-stub-prosody/certs"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "register"; "posix" }
-- No offline store: a <delay> added to stored messages breaks the app's property parsing; the stand-in
-- resends a bounced message until the passenger is online.
modules_disabled = { "offline"; "s2s"; "s2s_auth_certs" }
allow_registration = true
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
log = {
	info = "/tmp/taxi-stub-prosody/prosody.log";
	error = "/tmp/taxi-stub-prosody/prosody.err";
}
VirtualHost "localhost"
