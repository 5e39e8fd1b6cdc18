-- Prosody module of the XMPP server stand-in: in MUC presence sent to a client it moves
-- <status code="201"/> (room created) after the other status codes. Smack 3.2.1 keeps only
-- the last <status/> of a presence, and prosody sends 201 before 110, so without this
-- MultiUserChat.create fails with "Missing acknowledge of room creation".
local filters = require "util.filters";
local st = require "util.stanza";

local xmlns_muc_user = "http://jabber.org/protocol/muc#user";

local function find_created(x)
	for _, tag in ipairs(x.tags) do
		if tag.name == "status" and tag.attr.code == "201" then return tag; end
	end
end

local function created_last(stanza)
	if stanza.name ~= "presence" then return stanza; end
	local x = stanza:get_child("x", xmlns_muc_user);
	if not (x and find_created(x)) then return stanza; end
	stanza = st.clone(stanza);
	x = stanza:get_child("x", xmlns_muc_user);
	local created = find_created(x);
	x:maptags(function (tag) if tag ~= created then return tag; end end);
	x:add_direct_child(created);
	return stanza;
end

module:hook("resource-bind", function (event)
	filters.add_filter(event.session, "stanzas/out", created_last);
end);
