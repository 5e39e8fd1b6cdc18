-- Prosody configuration for the app's XMPP server (stand-in for the tutoring service's server):
-- plain login without TLS for Smack 3.2.1, the tutor rooms' MUC component and the module
-- mod_muc_status_order from this folder. Started by start.sh; its data, pid and log files
-- live in /tmp/calvovel-prosody, owned by the prosody user.
-- The names match src/main/resources/com/calvovel/config.properties.

data_path = "/tmp/calvovel-prosody"
pidfile = "/tmp/calvovel-prosody/prosody.pid"
certificates = "/tmp/calvovel-prosody" -- no TLS: no certificates
log = { info = "/tmp/calvovel-prosody/prosody.log" }
daemonize = true
plugin_paths = { ENV_CALVOVEL_PROSODY_DIR } -- set by start.sh to this folder

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "ping", "posix", "muc_status_order" }
modules_disabled = { "s2s", "offline", "tls" }

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

VirtualHost "localhost"

Component "conference.localhost" "muc"
	-- a destroyed tutor room can be created again (the app destroys it when a lesson ends)
	muc_tombstones = false
	-- the rooms are listed (disco#items): the teacher's app finds the students' tutor rooms there
	muc_room_default_public = true
