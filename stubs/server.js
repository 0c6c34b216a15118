// Stand-in for the school's API server, which can't be had here: node stubs/server.js [port]
// Listens on 127.0.0.1 (default port 8089), serves stubs/data.json and keeps replies in memory.
const http = require('http');
const data = require('./data.json');

const replies = Object.assign({}, data.replies); // "messageID/userID" -> the five answers
const N = ['', '2', '3', '4', '5'];
const defaults = {messageTypeID: 0, isHomework: false, expiryDate: '', title: '', content: ''};
N.forEach(n => {
  defaults['reply' + n + 'Title'] = defaults['reply' + n + 'Type'] = '';
  defaults['reply' + n + 'NumberStart'] = defaults['reply' + n + 'NumberEnd'] = 0;
  N.forEach((o, i) => defaults['reply' + n + 'Option' + (i + 1)] = '');
});

const user = id => data.users.find(u => u.userID === +id);
const message = id => data.messages.find(m => m.messageID === +id);
const decode = password => Buffer.from(password || '', 'base64').toString('utf8');
const canReply = (u, m) => u.replyMessageTypes.includes(m.messageTypeID);
const expired = m => m.expiryDate && new Date(m.expiryDate.replace(' ', 'T')) < new Date();
const key = (m, u) => m.messageID + '/' + u.userID;
const replied = (m, u) => replies[key(m, u)];
const users = (p, row) => {
  const m = message(p.messageID);
  return [200, {users: data.users.filter(u => m.userIDs.includes(u.userID)).map(u => row(u, m)).filter(Boolean)}];
};

// Each gives [status, answer]; an unknown user or message throws
const routes = {
  '/api/getMessages': p => {
    const {password, ...shown} = user(p.userID);
    const messages = data.messages.filter(m => m.userIDs.includes(shown.userID)).map(m => {
      const answers = replied(m, shown) || [];
      const sent = Object.assign({}, defaults, m, {userID: shown.userID, statusID: m.messageID * 1000 + shown.userID});
      N.forEach((n, i) => sent['userReply' + n] = answers[i] || '');
      return sent;
    });
    return [200, {user: shown, settings: data.settings, globalSettings: data.globalSettings, messages}];
  },
  '/api/replyMessage': p => {
    const u = user(p.userID), m = message(p.messageID);
    const passwordNeeded = data.globalSettings.replyMessageConfirm && u.replyConfirm;
    if (!canReply(u, m) || (passwordNeeded && decode(p.password) !== u.password)) return [403, {}];
    const answers = N.map(n => p['userReply' + n] || '');
    if (N.some((n, i) => m['reply' + n + 'Type'] && !answers[i])) return [400, {}];
    if (replied(m, u) || expired(m)) return [200, {success: false}];
    replies[key(m, u)] = answers;
    return [200, {success: true}];
  },
  '/api/checkPassword': p => [200, {success: decode(p.password) === user(p.userID).password}],
  '/api/viewResult': p => users(p, (u, m) => replied(m, u) && {name: u.name, replies: replied(m, u)}),
  '/api/viewNonReply': p => users(p, (u, m) => canReply(u, m) && !replied(m, u) && {name: u.name}),
};

http.createServer((req, res) => {
  let body = '';
  req.on('data', chunk => body += chunk);
  req.on('end', () => {
    let answer = [404, {}];
    try {
      if (req.method === 'POST' && routes[req.url]) answer = routes[req.url](Object.fromEntries(new URLSearchParams(body)));
    } catch (e) {
      answer = [400, {error: String(e)}];
    }
    res.writeHead(answer[0], {'Content-Type': 'application/json'});
    res.end(JSON.stringify(answer[1]));
  });
}).listen(+process.argv[2] || 8089, '127.0.0.1', () => console.log('listening'));
