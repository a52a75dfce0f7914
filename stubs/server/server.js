// Stand-in for the app's server (KamApp backend): the REST API under /api/v2 and the socket.io 2.x
// namespaces /kamappenterprise and /signaling (Engine.IO 3, as io.socket:socket.io-client 1.0.0
// speaks), on one host and port, with all state in memory. Protocol: shared notes server-api.md.
// Usage: node server.js <port> [host, default 127.0.0.1]
// There is no SMS gateway: sendSms prints "SMS code for <phone>: <code>" on the console.
// Settings (environment): KAMAPP_APP_VERSION, the latest app version checkversion reports (default
// 1.0.0); KAMAPP_PING_SECONDS, how often each logged-in socket gets kamappping (default 30); its
// pingok answer is logged. Web login: GET qrcode/new issues a code (printed "Web login code: <code>")
// that the app's scan links with qrcode/use; GET qrcode/<code> reports the linked user.
// Stickers: the categories in stickers/stickers.json, their images served from stickers/.
// Events not fixed by the app's code (server-api.md PROPOSED) are handled here as: openMessage
// {messageIDs|messageID} (seen), sendTyping (relayed as typing), markStatusSeen {statusId}.
'use strict';
const crypto = require('crypto'), http = require('http'), path = require('path'), express = require('express');
const multer = require('multer'), socketIo = require('socket.io');

const port = +process.argv[2] || 3000, host = process.argv[3] || '127.0.0.1';
const SIGNUP_SALT = process.env.KAMAPP_SIGNUP_SALT || 'YOUR_SECRET_SALT';
const LOGIN_SALT = process.env.KAMAPP_LOGIN_SALT || 'LOGIN_SECRET_SALT_PLACEHOLDER';
const DEMO_PHONE = '+15005550006', PAGE = 20, DAY = 86400000;
const VERSION = (process.env.KAMAPP_APP_VERSION || '1.0.0').split('.').map(n => parseInt(n, 10) || 0);
const PING_MS = (+process.env.KAMAPP_PING_SECONDS || 30) * 1000;
const STICKERS = require('./stickers/stickers.json');

// state
const users = {}, tokens = {}, pending = {}, rooms = {}, messages = {}, files = {}, statuses = {};
const chats = {}, contacts = {}, favorites = {}, sockets = {}, lastSeen = {}, qrLinks = {};
let calls = [];

const now = () => Date.now();
const newId = () => crypto.randomBytes(12).toString('hex');
const sha1 = s => crypto.createHash('sha1').update(s, 'latin1').digest('hex');
const secretOk = (salt, s) => [0, 1].some(d => sha1(salt + (Math.floor(now() / 10000) - d)) === s);
const norm = p => String(p || '').replace(/[^\d+]/g, '');
const page = (arr, p) => arr.slice((Math.max(1, +p || 1) - 1) * PAGE, Math.max(1, +p || 1) * PAGE);
const has = (s, k) => !k || String(s || '').toLowerCase().includes(String(k).toLowerCase());
function obj(d) { try { return typeof d === 'string' ? JSON.parse(d) : d; } catch (e) { return null; } }
function list(v) { // array, JSON array string or comma-separated string
  if (typeof v === 'string') { const a = v.trim().startsWith('[') ? obj(v) : v.split(','); v = a || []; }
  return (Array.isArray(v) ? v : v ? [v] : []).map(String).filter(Boolean);
}

// users, contacts, tokens
function createUser(phone) {
  const u = { _id: newId(), name: '', description: '', phoneNumber: phone, userid: phone, password: '',
    created: now(), status: 1, muted: [], blocked: [], pushToken: [],
    privacy: { lastSeen: 1, profilePhoto: 1, about: 1, readReceipt: -1, status: { status: 1, users: [] } } };
  contacts[u._id] = {}; chats[u._id] = {}; favorites[u._id] = [];
  return users[u._id] = u;
}
const byPhone = p => Object.values(users).find(u => norm(u.phoneNumber) === norm(p));
const online = id => !!(sockets[id] && sockets[id].size);
const inContacts = (owner, other) => !!contacts[owner] && other in contacts[owner];
function userView(u, viewer) {
  if (!u) return undefined;
  const { password, muted, blocked, pushToken, ...v } = u;
  v.onlineStatus = online(u._id) ? 1 : 0;
  if (viewer === u._id) return Object.assign(v, { muted, blocked, pushToken });
  v.isSenderInContacts = inContacts(u._id, viewer);
  v.displayName = (contacts[viewer] || {})[u._id] || undefined;
  return v;
}
function addPush(u, t) { if (t && !u.pushToken.includes(t)) u.pushToken.push(t); }
function issueToken(u, uuid, pushToken) {
  for (const t in tokens) if (tokens[t].userId === u._id && uuid && tokens[t].uuid === uuid) delete tokens[t];
  const t = crypto.randomBytes(24).toString('hex');
  tokens[t] = { userId: u._id, uuid: uuid || null, pushToken };
  u.tokenGeneratedAt = now(); addPush(u, pushToken);
  return { newToken: t, user: userView(u, u._id) };
}
function lastSeenFor(uid, viewer) { // -1 online, else last-seen ms; null when unknown or hidden
  const p = users[uid].privacy.lastSeen;
  if (viewer !== uid && (p === 3 || (p === 2 && !inContacts(uid, viewer)))) return null;
  return online(uid) ? -1 : lastSeen[uid] || null;
}

// files
function storeFile(f) {
  if (!f) return undefined;
  const id = newId(), ext = (String(f.originalname).match(/\.[A-Za-z0-9]{1,8}$/) || [''])[0];
  files[id] = { id, name: id + ext, size: String(f.size), mimeType: f.mimetype || 'application/octet-stream', data: f.buffer };
  return details(id);
}
function details(id) { const f = files[id]; if (f) { const { data, ...d } = f; return d; } }
const part = (q, name) => (q.files || []).find(f => f.fieldname === name);
function avatarOf(d) {
  const a = { originalName: d.name, size: +d.size, mimeType: d.mimeType, nameOnServer: d.id };
  return { thumbnail: a, picture: a };
}

// rooms and conversations: roomID "3-<room id>" or "1-<user id>-<user id>" (either order)
function roomView(r, viewer) {
  return r && { ...r, ownerModel: userView(users[r.owner], viewer), usersCount: r.users.length,
    userModels: r.users.map(id => userView(users[id], viewer)) };
}
function conv(roomID) {
  const p = String(roomID || '').split('-');
  if (p[0] === '3' && p.length === 2 && rooms[p[1]]) return { key: '3-' + p[1], type: 3, chatId: p[1], members: rooms[p[1]].users };
  if (p[0] === '1' && p.length === 3 && users[p[1]] && users[p[2]] && p[1] !== p[2]) {
    const m = [p[1], p[2]].sort((a, b) => users[a].created - users[b].created || (a < b ? -1 : 1));
    return { key: '1-' + m.join('-'), type: 1, members: m };
  }
  return null;
}
// the chat row of a user for a conversation; returns true when it is new (or was hidden) for him
function touchRow(uid, c, m, by) {
  let row = chats[uid][c.key];
  const fresh = !row || row.hidden;
  if (!row) row = chats[uid][c.key] = { _id: newId(), key: c.key, chatType: c.type, unreadCount: 0, pinned: false,
    deletedAt: 0, chatId: c.type === 3 ? c.chatId : c.members.find(x => x !== uid) };
  row.hidden = false; row.lastUpdate = now();
  if (m) { row.lastMessageId = m._id; row.lastUpdateUser = m.userID; if (m.userID !== uid) row.unreadCount++; }
  else if (by) row.lastUpdateUser = by;
  return fresh;
}
function rowView(row, uid) {
  const m = messages[row.lastMessageId];
  const v = { _id: row._id, chatId: row.chatId, chatType: row.chatType, userId: uid, lastUpdate: row.lastUpdate,
    unreadCount: row.unreadCount, isUnread: row.unreadCount > 0 ? 1 : 0, pinned: row.pinned, archivedTimestamp: 0,
    muted: users[uid].muted.includes(row.chatId), lastUpdateUser: userView(users[row.lastUpdateUser], uid) };
  if (row.chatType === 1) v.user = userView(users[row.chatId], uid); else v.room = roomView(rooms[row.chatId], uid);
  if (m && m.created > row.deletedAt) v.lastMessage = { messageId: m._id, type: m.type, created: m.created,
    message: m.message, seen: m.seenBy.length > 0, delivered: m.deliveredTo.length > 0, deleted: m.deleted || 0,
    mimeType: m.file && m.file.file ? m.file.file.mimeType : undefined };
  return v;
}
const visibleRows = uid => Object.values(chats[uid]).filter(r => !r.hidden).sort((a, b) => b.lastUpdate - a.lastUpdate);
function historyData(rows, uid, more) {
  return { list: rows.map(r => rowView(r, uid)), loadNextPage: more,
    totalUnreadCount: visibleRows(uid).reduce((s, r) => s + r.unreadCount, 0) };
}

// messages
function msgView(m, viewer, full) {
  const { key, ...v } = m;
  if (viewer !== m.userID) delete v.localID; // the sender's device alone knows its localID
  v.user = userView(users[m.userID], viewer);
  v.seenBy = m.seenBy.map(s => ({ at: s.at, user: userView(users[s.userId], viewer) }));
  v.deliveredTo = m.deliveredTo.map(d => ({ at: d.at, userId: d.userId, user: userView(users[d.userId], viewer) }));
  v.isFavorite = favorites[viewer].some(f => f.messageId === m._id) ? 1 : 0;
  const c = full && conv(key);
  if (c && c.type === 3) v.room = roomView(rooms[c.chatId], viewer);
  else if (c) v.userModelTarget = userView(users[c.members.find(x => x !== viewer)], viewer);
  return v;
}
function storeMessage(uid, c, roomID, f) {
  const m = { _id: newId(), localID: f.localID, userID: uid, roomID, type: f.type, message: f.message, file: f.file,
    location: f.location, attributes: f.attributes, created: now(), key: c.key, seenBy: [], deliveredTo: [],
    sentTo: c.members.filter(x => x !== uid) };
  messages[m._id] = m;
  for (const id of c.members) {
    if (touchRow(id, c, m)) emitTo(id, 'new_room', rowView(chats[id][c.key], id));
    emitTo(id, 'newmessage', msgView(m, id));
  }
  return m;
}
function postMessage(uid, it) {
  it = obj(it) || {};
  const roomID = it.roomID || it.roomId, type = +it.type, c = conv(roomID);
  if (!roomID || !c || !c.members.includes(uid)) throw 4000070;
  if (!type) throw 4000072;
  if ([1, 4, 5, 6].includes(type) && !it.message) throw 4000073;
  if (type === 2 && !(it.file && it.file.file)) throw 4000073;
  if (type === 3 && !it.location) throw 4000074;
  if (c.type === 1) {
    const o = c.members.find(x => x !== uid);
    if (users[o].blocked.includes(uid) || users[uid].blocked.includes(o)) throw 4000060;
  }
  return storeMessage(uid, c, roomID, { ...it, type });
}
const memberOf = (m, uid) => { const c = m && conv(m.key); return !!c && c.members.includes(uid); };
function deliver(uid, id) {
  const m = messages[id];
  if (!memberOf(m, uid) || m.userID === uid || m.deliveredTo.some(d => d.userId === uid)) return;
  m.deliveredTo.push({ at: now(), userId: uid });
  emitTo(m.userID, 'updatemessages', [msgView(m, m.userID)]);
}
function markSeen(uid, ids) {
  const bySender = {};
  for (const id of ids) {
    const m = messages[id];
    if (!memberOf(m, uid) || m.userID === uid || m.seenBy.some(s => s.userId === uid)) continue;
    if (!m.deliveredTo.some(d => d.userId === uid)) m.deliveredTo.push({ at: now(), userId: uid });
    m.seenBy.push({ at: now(), userId: uid });
    (bySender[m.userID] = bySender[m.userID] || []).push(m);
    if (chats[uid][m.key]) chats[uid][m.key].unreadCount = 0;
  }
  for (const s in bySender) emitTo(s, 'updatemessages', bySender[s].map(m => msgView(m, s)));
}
function roomMessages(key, uid) {
  const row = chats[uid][key], from = row ? row.deletedAt : 0;
  return Object.values(messages).filter(m => m.key === key && m.created > from).sort((a, b) => a.created - b.created);
}
const markRowRead = (uid, row) => {
  markSeen(uid, roomMessages(row.key, uid).filter(m => m.userID !== uid).map(m => m._id)); row.unreadCount = 0;
};

// statuses
function canSeeStatus(st, viewer) {
  if (viewer === st.userId) return true;
  const p = st.privacy || { status: 1 }, inC = inContacts(st.userId, viewer), listed = (p.users || []).includes(viewer);
  return p.status === 3 ? listed : p.status === 2 ? inC && !listed : inC;
}
const liveStatuses = () => Object.values(statuses).filter(s => s.created > now() - DAY);
function statusView(st, viewer) {
  if (viewer === st.userId) return st;
  return { ...st, seenBy: [], localFileId: undefined, seen: st.seenBy.some(x => x.userID === viewer) };
}
const statusAudience = st => Object.keys(users).filter(id => canSeeStatus(st, id));

// ---------------------------------------------------------------------------------------------
// REST
const app = express(), upload = multer({ storage: multer.memoryStorage() }).any();
app.use(express.json({ limit: '20mb' }));
const ok = (res, data) => res.json({ code: 1, time: now(), data: data || {} });
// handlers return the data or throw an error code; auth false: no access-token needed
function route(method, path, fn, auth = true) {
  app[method]('/api/v2/' + path, upload, (req, res) => {
    try {
      const rec = tokens[req.get('access-token')], uuid = req.get('UUID');
      if (auth && !rec) throw 4000007;
      if (auth && rec.uuid && uuid && rec.uuid !== uuid) throw 4000061;
      if (auth && !rec.uuid && uuid) rec.uuid = uuid;
      const d = fn(req, req.body || {}, auth ? users[rec.userId] : null, rec);
      if (d !== null) ok(res, d);
    } catch (e) {
      if (typeof e !== 'number') { console.error(e); return res.status(500).end(); }
      res.json({ code: e, time: now() });
    }
  });
}

// login and registration
route('get', 'test', () => 'ok', false);
route('post', 'user/signin', (q, b) => {
  const id = b.userid || b.username || b.phoneNumber;
  if (!id) throw 4000001;
  const u = users[id] || byPhone(id);
  if (!u || (b.password || '') !== u.password) throw 4000006;
  if (!secretOk(LOGIN_SALT, b.secret)) throw 4000004;
  return issueToken(u, b.UUID || q.get('UUID'), b.pushToken);
}, false);
// web login: a code is issued to the web client, then linked once to the user whose app scans it
route('post', 'qrcode/use', (q, b, me) => { if (qrLinks[b.code] !== null) throw 4000098; qrLinks[b.code] = me._id; });
route('get', 'qrcode/new', () => {
  let code;
  do code = newId(); while (qrLinks[code] !== undefined);
  qrLinks[code] = null;
  console.log(`Web login code: ${code}`);
  return { code };
}, false);
route('get', 'qrcode/:code', q => {
  if (!Object.hasOwn(qrLinks, q.params.code)) throw 4000098;
  return { user: userView(users[qrLinks[q.params.code]]) };
}, false);
route('get', 'user/signup/getDemoUser', () => issueToken(byPhone(DEMO_PHONE) || createUser(DEMO_PHONE)), false);
route('post', 'user/signup/sendSms', (q, b) => {
  const phone = norm(b.phoneNumber || b.phone || b.number);
  if (phone.replace('+', '').length < 5) throw 4000001;
  for (const c in pending) if (pending[c] === phone) delete pending[c];
  let code;
  do code = String(crypto.randomInt(100000, 1000000)); while (pending[code]);
  pending[code] = phone;
  console.log(`SMS code for ${phone}: ${code}`);
}, false);
route('post', 'user/signup/verify', (q, b) => {
  const phone = pending[String(b.code || '').trim()];
  if (!phone) throw 4000064;
  delete pending[String(b.code).trim()];
  let u = byPhone(phone);
  if (u) { // registered again: the number's earlier devices are signed out
    for (const t in tokens) if (tokens[t].userId === u._id) delete tokens[t];
    for (const s of sockets[u._id] || []) { s.emit('device_blocked', { UUID: s.uuid }); s.disconnect(true); }
  } else u = createUser(phone);
  return issueToken(u, q.get('UUID'), b.pushToken);
}, false);
route('post', 'user/signup/finish', (q, b, me) => {
  if (!secretOk(SIGNUP_SALT, b.secret)) throw 4000004;
  if (!String(b.name || '').trim()) throw 4000065;
  me.name = b.name.trim(); me.description = b.description || ''; me.password = b.password || '';
  const f = storeFile(part(q, 'file'));
  if (f) me.avatar = avatarOf(f);
  return { user: userView(me, me._id) };
});

// contacts
route('post', 'user/sync', (q, b, me) => {
  const nums = new Set(list(b.phoneNumbers || b.numbers || b.phoneNumber).map(norm));
  const found = Object.values(users).filter(u => u !== me && nums.has(norm(u.phoneNumber)));
  for (const u of found) if (!inContacts(me._id, u._id)) contacts[me._id][u._id] = '';
  return { users: found.map(u => userView(u, me._id)) };
});
route('get', 'user/getContacts', (q, b, me) => ({ users: Object.keys(contacts[me._id]).map(id => userView(users[id], me._id)) }));
route('post', 'user/updateContacts', (q, b, me) => {
  for (const c of b.contacts || b.list || []) if (users[c.userId]) contacts[me._id][c.userId] = c.name || c.displayName || '';
});
route('get', 'user/deleteContact/:id', (q, b, me) => { delete contacts[me._id][q.params.id]; });

// profile
route('post', 'user/update', (q, b, me) => {
  if (!String(b.name || '').trim()) throw 4000008;
  me.name = b.name.trim();
  if (b.description !== undefined) me.description = b.description;
  const file = part(q, 'file');
  if (file) { if (!file.size) throw 4000009; me.avatar = avatarOf(storeFile(file)); }
  return { user: userView(me, me._id) };
});
route('post', 'user/updatepassword', (q, b, me) => {
  if ((b.currentPassword || b.oldPassword || '') !== me.password) throw 4000010;
  if (!b.newPassword) throw 4000011;
  me.password = b.newPassword;
});
route('post', 'user/savepushtoken', (q, b, me, rec) => {
  if (!b.pushToken) throw 4000031;
  addPush(me, b.pushToken); rec.pushToken = b.pushToken;
});
route('post', 'user/privacy', (q, b, me) => {
  const p = me.privacy;
  for (const k of ['lastSeen', 'profilePhoto', 'about']) if ([1, 2, 3].includes(+b[k])) p[k] = +b[k];
  // a status-only model may carry readReceipt 0 as an unset default
  if (b.readReceipt != null && (+b.readReceipt !== 0 || b.status == null)) p.readReceipt = +b.readReceipt;
  const s = b.status && typeof b.status === 'object' ? b.status : b.status != null ? { status: b.status, users: b.users } : null;
  if (s) p.status = { status: +s.status || p.status.status, users: list(s.users || p.status.users) };
});
route('post', 'user/deleteavatar', (q, b, me) => { delete me.avatar; });
route('post', 'user/signout', (q, b, me, rec) => {
  me.pushToken = me.pushToken.filter(t => t !== rec.pushToken);
  delete tokens[q.get('access-token')];
});

// users, mute, block, pin
route('get', 'user/detail/:id', (q, b, me) => {
  const u = users[q.params.id];
  if (!u) throw 4000017;
  return { user: userView(u, me._id) };
});
const directory = (me, kw) => Object.values(users).filter(u => u !== me && u.name && (has(u.name, kw) || has(u.phoneNumber, kw)));
route('get', 'user/list/:page', (q, b, me) => ({ list: page(directory(me), q.params.page).map(u => userView(u, me._id)) }));
route('get', 'user/search/:page', (q, b, me) => ({ list: page(directory(me, q.query.keyword), q.params.page).map(u => userView(u, me._id)) }));
route('get', 'search/all/:page', (q, b, me) => {
  const kw = q.query.keyword;
  const us = directory(me, kw).map(u => ({ _id: u._id, name: u.name, description: u.description, phoneNumber: u.phoneNumber,
    created: u.created, type: 1, avatar: u.avatar, onlineStatus: online(u._id) ? 1 : 0 }));
  const rs = Object.values(rooms).filter(r => r.users.includes(me._id) && has(r.name, kw)).map(r => ({ _id: r._id,
    name: r.name, owner: r.owner, description: r.description, created: r.created, type: 3, avatar: r.avatar }));
  return { list: page(us.concat(rs), q.params.page) };
});
route('get', 'user/blocklist', (q, b, me) => ({ list: me.blocked.map(id => userView(users[id], me._id)).filter(Boolean) }));
route('get', 'user/mutelist', (q, b, me) => ({ groups: [],
  users: me.muted.filter(id => users[id]).map(id => userView(users[id], me._id)),
  rooms: me.muted.filter(id => rooms[id]).map(id => roomView(rooms[id], me._id)) }));
route('post', 'user/mute', (q, b, me) => {
  const ids = list(b.targetIds || b.ids || b.chatIds || b.targetId);
  if (!['mute', 'unmute'].includes(b.action) || !ids.length) throw 4000058;
  me.muted = me.muted.filter(id => !ids.includes(id));
  if (b.action === 'mute') me.muted.push(...ids);
});
route('post', 'user/block', (q, b, me) => {
  const id = b.targetId;
  if (!['block', 'unblock'].includes(b.action) || !users[id] || id === me._id) throw 4000059;
  me.blocked = me.blocked.filter(x => x !== id);
  if (b.action === 'block') me.blocked.push(id);
});
route('post', 'user/pin', (q, b, me) => {
  const ids = list(b.chatIds || b.ids);
  for (const r of Object.values(chats[me._id])) if (ids.includes(r.chatId)) r.pinned = !!+b.pin;
});

// chat list
route('get', 'user/history/diff/:lastUpdate', (q, b, me) =>
  historyData(visibleRows(me._id).filter(r => r.lastUpdate >= +q.params.lastUpdate), me._id, false));
route('get', 'user/history/:page', (q, b, me) => {
  const all = visibleRows(me._id), p = Math.max(1, +q.params.page || 1);
  return historyData(page(all, p), me._id, all.length > p * PAGE);
});
route('post', 'user/history/delete', (q, b, me) => {
  const ids = list(b.chatIds || b.ids);
  for (const r of Object.values(chats[me._id])) if (ids.includes(r.chatId)) Object.assign(r, { hidden: true, deletedAt: now(), unreadCount: 0 });
});
route('post', 'user/history/markchat', (q, b, me) => {
  const c = conv(b.roomID || b.roomId), row = Object.values(chats[me._id]).find(r => r.chatId === b.chatId || (c && r.key === c.key));
  if (!row) throw 4000068;
  markRowRead(me._id, row);
});
route('post', 'user/history/markall', (q, b, me) => { for (const r of Object.values(chats[me._id])) markRowRead(me._id, r); });

// rooms
function myRoom(id, me, code) { const r = rooms[id]; if (!r || !r.users.includes(me._id)) throw code; return r; }
const roomData = (r, me) => ({ room: roomView(r, me._id) });
route('get', 'room/search/:page', (q, b, me) => ({ list: page(Object.values(rooms)
  .filter(r => r.users.includes(me._id) && has(r.name, q.query.keyword)), q.params.page).map(r => roomView(r, me._id)) }));
route('get', 'room/users/:roomId/:page', (q, b, me) => {
  const r = myRoom(q.params.roomId, me, 4000019), all = r.users.map(id => userView(users[id], me._id));
  return { list: q.params.page === 'all' ? all : page(all, q.params.page), count: all.length };
});
route('get', 'room/detail/:id', (q, b, me) => roomData(myRoom(q.params.id, me, 4000019), me));
route('post', 'room/new', (q, b, me) => {
  const name = String(b.name || '').trim(), ids = list(b.users);
  if (!name) throw 4000013;
  if (ids.some(id => !users[id])) throw 4000026;
  const f = storeFile(part(q, 'file'));
  const id = newId(), r = rooms[id] = { _id: id, name, description: '', owner: me._id, created: now(),
    users: [...new Set([me._id, ...ids])], avatar: f && avatarOf(f) };
  const c = conv('3-' + r._id);
  for (const id of r.users) { touchRow(id, c, null, me._id); emitTo(id, 'new_room', rowView(chats[id][c.key], id)); }
  return roomData(r, me);
});
route('post', 'room/update', (q, b, me) => {
  const r = myRoom(b.roomId, me, 4000012), f = part(q, 'file');
  if (!String(b.name || '').trim()) throw 4000013;
  if (f && !f.size) throw 4000014;
  r.name = b.name.trim();
  if (b.description !== undefined) r.description = b.description;
  if (f) r.avatar = avatarOf(storeFile(f));
  return roomData(r, me);
});
function removeMember(r, id) {
  r.users = r.users.filter(x => x !== id);
  delete chats[id]['3-' + r._id];
  emitTo(id, 'delete_room', { conversation: { _id: r._id } });
  if (!r.users.length) return delete rooms[r._id];
  if (r.owner === id) r.owner = r.users[0];
  storeMessage(id, conv('3-' + r._id), '3-' + r._id, { type: 1001, message: users[id].name });
}
route('post', 'room/leave', (q, b, me) => { removeMember(myRoom(b.roomId, me, 4000015), me._id); });
route('post', 'room/users/add', (q, b, me) => {
  const r = myRoom(b.roomId, me, 4000025), ids = list(b.users).filter(id => !r.users.includes(id));
  if (r.owner !== me._id) throw 4000067;
  if (ids.some(id => !users[id])) throw 4000026;
  const key = '3-' + r._id;
  for (const id of ids) { r.users.push(id); storeMessage(id, conv(key), key, { type: 1000, message: users[id].name }); }
  return roomData(r, me);
});
route('post', 'room/users/remove', (q, b, me) => {
  const r = myRoom(b.roomId, me, 4000027), ids = list(b.users);
  if (r.owner !== me._id) throw 4000067;
  if (!ids.length || ids.some(id => !r.users.includes(id) || id === me._id)) throw 4000028;
  ids.forEach(id => removeMember(r, id));
  return roomData(r, me);
});

// messages
route('post', 'message/send', (q, b, me) => ({ message: msgView(postMessage(me._id, b), me._id) }));
route('post', 'messages/forward', (q, b, me) => {
  const out = [], items = b.messages || [];
  let err;
  for (const it of items) try { out.push(msgView(postMessage(me._id, it), me._id)); } catch (e) { if (typeof e !== 'number') throw e; err = err || e; }
  if (!out.length && err) throw err;
  return { messages: out };
});
route('post', 'message/deliver', (q, b, me) => {
  if (!messages[b.messageId]) throw 4000021;
  deliver(me._id, b.messageId);
});
route('get', 'message/seenby/:id', (q, b, me) => {
  const m = messages[q.params.id];
  if (!memberOf(m, me._id)) throw 4000021;
  const v = msgView(m, me._id);
  return { seenBy: v.seenBy, deliveredTo: v.deliveredTo };
});
route('get', 'message/list/:roomId/:lastMessageId/:direction', (q, b, me) => {
  const c = conv(q.params.roomId), { lastMessageId: last, direction } = q.params;
  if (!c || !c.members.includes(me._id)) throw 4000068;
  let all = roomMessages(c.key, me._id);
  const at = last === '0' ? -1 : all.findIndex(m => m._id === last);
  if (last !== '0' && at < 0) throw 4000068;
  all = at < 0 ? all.slice(-PAGE) : direction === 'new' ? all.slice(at + 1, at + 1 + PAGE) : all.slice(Math.max(0, at - PAGE), at);
  return { messages: all.map(m => msgView(m, me._id)) };
});
route('post', 'message/favorite/add', (q, b, me) => {
  if (!b.messageId) throw 4000020;
  if (!memberOf(messages[b.messageId], me._id)) throw 4000021;
  if (favorites[me._id].some(f => f.messageId === b.messageId)) throw 4000022;
  favorites[me._id].push({ _id: newId(), userId: me._id, messageId: b.messageId, created: now() });
});
route('post', 'message/favorite/remove', (q, b, me) => {
  if (!b.messageId) throw 4000023;
  const fav = favorites[me._id];
  if (!fav.some(f => f.messageId === b.messageId)) throw 4000024;
  favorites[me._id] = fav.filter(f => f.messageId !== b.messageId);
});
route('get', 'message/favorite/list/:page', (q, b, me) => ({ favorites: page(favorites[me._id]
  .filter(f => messages[f.messageId]).slice().reverse(), q.params.page)
  .map(f => ({ ...f, messageModel: msgView(messages[f.messageId], me._id, true) })) }));
route('get', 'message/search/:keyword/:page', (q, b, me) => ({ messages: page(Object.values(messages)
  .filter(m => memberOf(m, me._id) && !(m.deleted > 0) && (has(m.message, q.params.keyword) || (m.file && m.file.file && has(m.file.file.name, q.params.keyword))))
  .reverse(), q.params.page).map(m => msgView(m, me._id, true)) }));

// statuses
route('post', 'user/status/add', (q, b, me) => {
  const type = +b.type;
  if (![1, 2, 3].includes(type) || (type === 3 ? !b.text : !files[b.fileId])) throw 4000098;
  const st = { _id: newId(), type, fileId: b.fileId, file: details(b.fileId), text: b.text, created: now(),
    font: b.font, backgroundColor: b.backgroundColor, phoneNumber: me.phoneNumber, userId: me._id,
    thumbnailId: b.thumbnailId, privacy: JSON.parse(JSON.stringify(me.privacy.status)), seenBy: [], localFileId: b.localFileId };
  statuses[st._id] = st;
  for (const id of statusAudience(st)) if (id !== me._id) emitTo(id, 'addUserStatus', statusView(st, id));
  return { userStatus: st };
});
route('get', 'user/status', (q, b, me) => {
  const live = liveStatuses(), byUser = {};
  for (const st of live) if (st.userId !== me._id && canSeeStatus(st, me._id)) (byUser[st.userId] = byUser[st.userId] || []).push(statusView(st, me._id));
  return { userStatus: live.filter(st => st.userId === me._id),
    userContacts: Object.keys(byUser).map(id => ({ name: contacts[me._id][id] || users[id].name, statusUpdatesMuted: false,
      userId: id, phoneNumber: users[id].phoneNumber, status: byUser[id] })) };
});
route('post', 'user/status/delete', (q, b, me) => {
  for (const id of list(b.statusIds)) {
    const st = statuses[id];
    if (!st || st.userId !== me._id) continue;
    for (const u of statusAudience(st)) emitTo(u, 'deleteUserStatus', { statusId: id });
    delete statuses[id];
  }
});
route('post', 'user/status/forward', (q, b, me) => {
  const st = statuses[b.statusId];
  if (!st || !canSeeStatus(st, me._id)) throw 4000098;
  const f = st.type === 3 ? { type: 1, message: st.text }
    : { type: 2, message: st.text, file: { file: st.file, thumb: details(st.thumbnailId) || st.file } };
  return { messages: list(b.roomIds).map(r => msgView(postMessage(me._id, { ...f, roomID: r }), me._id)) };
});

// version, stickers, files
route('get', 'checkversion', () => ({ android: { major: VERSION[0], minor: VERSION[1] || 0, patch: VERSION[2] || 0 } }));
route('get', 'stickers', q => {
  const url = f => `${q.protocol}://${q.get('host')}/stickers/${f}`;
  return { stickers: STICKERS.map(c => ({ ...c, mainTitlePic: url(c.mainTitlePic), list: c.list.map(s => ({ ...s, url: url(s.url) })) })) };
});
app.use('/stickers', express.static(path.join(__dirname, 'stickers')));
route('post', 'file/upload', (q) => {
  const f = part(q, 'file');
  if (!f) throw 4000069;
  const d = storeFile(f);
  return { file: d, thumb: /^image\//.test(d.mimeType) ? d : undefined };
});
route('post', 'file/upload/multi', (q) => {
  const a = part(q, 'file1'), t = part(q, 'file2');
  if (!a || !t) throw 4000069;
  return [{ file: storeFile(a) }, { file: storeFile(t) }];
});
app.get('/api/v2/file/:id', (req, res) => {
  const f = files[req.params.id];
  if (!f) return res.status(404).end();
  res.type(f.mimeType).send(f.data);
});

// ---------------------------------------------------------------------------------------------
// socket.io
const server = http.createServer(app), io = socketIo(server);
const ent = io.of('/kamappenterprise'), sig = io.of('/signaling');
function emitTo(uid, ev, data) { ent.to('u:' + uid).emit(ev, data); }
function presence(uid) {
  for (const id in contacts) if (inContacts(id, uid)) {
    const ls = lastSeenFor(uid, id);
    emitTo(id, 'onlineStatus', { userId: uid, onlineStatus: ls === -1 ? 1 : 0, lastSeen: ls === -1 ? undefined : ls });
  }
}
const findCall = (me, other) => calls.filter(c => (c.caller === me || c.callee === me) && (!other || c.caller === other || c.callee === other)).pop();
const endCall = c => { calls = calls.filter(x => x !== c); };

ent.on('connection', socket => {
  const fail = code => socket.emit('socketerror', { code });
  const on = (ev, fn) => socket.on(ev, (d, ack) => {
    d = obj(d);
    if (ev !== 'login' && !socket.uid) return typeof ack === 'function' ? ack([], [].concat(d || []).map(x => ({ localID: x && x.localID }))) : fail(4000052);
    fn(d || {}, socket.uid, ack);
  });
  on('login', d => {
    const rec = tokens[d.token];
    if (!d.token || !d.userId) return fail(4000052);
    if (!rec || rec.userId !== d.userId) return fail(4000007);
    if (socket.uid) return;
    socket.uid = rec.userId; socket.uuid = d.UUID; socket.join('u:' + socket.uid);
    const first = !online(socket.uid);
    (sockets[socket.uid] = sockets[socket.uid] || new Set()).add(socket);
    if (first) presence(socket.uid);
  });
  on('keepalive', (d, me) => { if (d.userId !== me) fail(4000052); });
  on('pingok', (d, me) => { if (d.userId !== me) return fail(4000051); console.log(`pingok from ${me} (${d.UUID})`); });
  on('sendMessage', (d, me, ack) => {
    const saved = [], errors = [];
    for (const it of [].concat(d)) {
      try { saved.push(msgView(postMessage(me, it), me)); } catch (e) {
        if (typeof e !== 'number') console.error(e);
        errors.push({ localID: it && it.localID, code: typeof e === 'number' ? e : 4000056 });
      }
    }
    if (typeof ack === 'function') ack(saved, errors);
  });
  on('deliverMessage', (d, me) => deliver(me, d.messageID || d.messageId));
  on('openMessage', (d, me) => markSeen(me, list(d.messageIDs || d.messageIds || d.messageID || d.messageId)));
  on('deleteMessage', (d, me) => {
    const m = messages[d.messageID || d.messageId];
    if (!m) return fail(4000075);
    if (m.userID !== me) return fail(4000076);
    m.deleted = now();
    const c = conv(m.key);
    for (const id of c ? c.members : [me]) emitTo(id, 'updatemessages', [msgView(m, id)]);
  });
  on('sendTyping', (d, me) => {
    const c = conv(d.roomID);
    if (!c || !c.members.includes(me)) return;
    for (const id of c.members) if (id !== me) emitTo(id, 'typing', { userID: me, type: +d.type, roomID: d.roomID, userName: d.userName || users[me].name });
  });
  socket.on('onlineStatus', (id, ack) => { // a bare user id string
    if (typeof ack === 'function') ack(socket.uid && users[id] ? lastSeenFor(id, socket.uid) : null);
  });
  on('markStatusSeen', (d, me) => {
    const st = statuses[d.statusId];
    if (!st || st.userId === me || !canSeeStatus(st, me) || st.seenBy.some(x => x.userID === me)) return;
    st.seenBy.push({ userID: me, userName: users[me].name, phoneNumber: users[me].phoneNumber, time: now() });
    emitTo(st.userId, 'markStatusSeen', st);
  });
  // calls: the pending call pairs caller and callee
  on('call_request', (d, me) => {
    if (!users[d.userId] || d.userId === me) return fail(4000053);
    if (!d.mediaType) return fail(4000054);
    if (!online(d.userId)) return socket.emit('call_failed', { failedType: 1 });
    calls.push({ caller: me, callee: d.userId });
    emitTo(d.userId, 'call_request', { user: userView(users[me], d.userId), mediaType: +d.mediaType });
  });
  on('call_received', (d, me) => { const c = findCall(me); if (c && c.callee === me) emitTo(c.caller, 'call_received', { userId: me }); });
  on('call_answer', (d, me) => {
    const c = findCall(me, d.userId);
    if (!c) return fail(4000053);
    emitTo(c.caller === me ? c.callee : c.caller, 'call_answer', { userId: me });
    socket.to('u:' + me).emit('call_reject_mine', {});
  });
  on('call_reject', (d, me) => {
    const c = findCall(me, d.userId);
    if (!c) return fail(4000053);
    if (!d.rejectType) return fail(4000055);
    emitTo(c.caller === me ? c.callee : c.caller, 'call_failed', { failedType: +d.rejectType });
    socket.to('u:' + me).emit('call_reject_mine', {});
    endCall(c);
  });
  for (const ev of ['call_cancel', 'call_close']) on(ev, (d, me) => {
    const c = findCall(me, d.userId);
    if (!c) return;
    emitTo(c.caller === me ? c.callee : c.caller, ev, { userId: me });
    endCall(c);
  });
  socket.on('disconnect', () => {
    const uid = socket.uid;
    if (!uid || !sockets[uid]) return;
    sockets[uid].delete(socket);
    if (!online(uid)) { lastSeen[uid] = now(); presence(uid); }
  });
});

setInterval(() => { for (const uid in sockets) for (const s of sockets[uid]) s.emit('kamappping', {}); }, PING_MS);

// WebRTC signalling: join a room (ack with the clients already in it), relay messages by socket id
const iceList = v => obj(v || '[]') || [];
sig.on('connection', socket => {
  socket.emit('stunservers', iceList(process.env.KAMAPP_STUN_SERVERS));
  socket.emit('turnservers', iceList(process.env.KAMAPP_TURN_SERVERS));
  const leave = () => {
    if (!socket.sigRoom) return;
    socket.to(socket.sigRoom).emit('remove', { id: socket.id });
    socket.leave(socket.sigRoom); socket.sigRoom = null;
  };
  socket.on('join', (room, ack) => {
    if (typeof ack !== 'function') return;
    if (typeof room !== 'string' || !room) return ack('invalid room');
    if (socket.sigRoom !== room) leave(); // joined again (a reconnection): stays in
    const clients = {}, r = sig.adapter.rooms[room];
    for (const id in (r && r.sockets) || {}) if (id !== socket.id) clients[id] = { screen: false, video: true, audio: true };
    socket.join(room); socket.sigRoom = room;
    ack({ clients });
  });
  socket.on('message', d => {
    d = obj(d);
    if (!d || !d.to) return;
    d.from = socket.id;
    sig.to(d.to).emit('message', d);
  });
  socket.on('leave', leave);
  socket.on('disconnect', leave);
});

server.listen(port, host, () => console.log(`KamApp server stand-in listening on http://${host}:${port}/`));
