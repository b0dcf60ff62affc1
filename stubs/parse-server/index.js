// Stands in for the app's hosted backend: the real parse-server (mounted at /parse) plus, in the same process, a
// stand-in for the translation server. No served package translates: POST /api/1/translate only marks the text
// with the target language. Started by start.sh from its run folder (the files adapter writes to ./files).
const express = require('express');
const { ParseServer } = require('parse-server');

const port = 1337, url = `http://127.0.0.1:${port}/parse`;
const server = new ParseServer({
    appId: 'speakon', masterKey: 'speakon-master', clientKey: 'speakon-client',
    databaseURI: `postgres://speakon:speakon@127.0.0.1:${process.env.PGPORT || 5433}/speakon`,
    serverURL: url, publicServerURL: url, mountPath: '/parse',
    cloud: `${__dirname}/cloud/main.js`,
    filesAdapter: { module: '@parse/fs-files-adapter', options: { filesSubDirectory: '' } },
    push: { adapter: { module: `${__dirname}/push-adapter.js` } },
    masterKeyIps: ['127.0.0.1', '::1'], silent: true,
    allowClientClassCreation: true, enforcePrivateUsers: false,
    fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
});

const app = express();
app.post('/api/1/translate', express.json(), (req, res) => {
    const { text = '', target_lang = '' } = req.body || {};
    res.json({ output: [{ lang: target_lang, text: `[${target_lang.toUpperCase()}] ${text}` }] });
});
server.start().then(() => {
    app.use('/parse', server.app);
    app.listen(port, '127.0.0.1');
});
