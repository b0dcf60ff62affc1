// Cloud code of the app's backend (parse-server): the Array-equality query fix and the two push functions.

// The Postgres adapter answers 500 to {"members": "<id>"} on an Array column; ask for $all instead.
Parse.Cloud.beforeFind('Group', (req) => {
    const where = req.query._where || {};
    const v = where.members;
    if (v !== undefined && (v === null || typeof v !== 'object' || v.__type === 'Pointer')) where.members = { $all: [v] };
});

const SENT = ['sent a message', 'sent a picture', 'sent a location', 'sent an audio message', 'sent a video'];

async function push(users, req) {
    const { groupId, kind, description } = req.params;
    if (!users.length) return 'no recipients';
    const where = new Parse.Query(Parse.Installation).containedIn('user', users);
    const alert = `${description} ${SENT[kind] || SENT[0]}`;
    const data = { alert, groupId, description, userId: req.user && req.user.id };
    return (await Parse.Push.send({ where, data }, { useMasterKey: true })) || 'ok';
}

Parse.Cloud.define('sendPushToUser', async (req) => {
    const users = new Parse.Query(Parse.User).equalTo('objectId', req.params.recipientId).equalTo('chatNotifications', true);
    return push(await users.find({ useMasterKey: true }), req);
});

Parse.Cloud.define('sendPushToGroup', async (req) => {
    const group = await new Parse.Query('Group').get(req.params.groupId, { useMasterKey: true });
    const users = new Parse.Query(Parse.User).containedIn('objectId', group.get('members') || [])
        .notEqualTo('objectId', req.user && req.user.id).equalTo('groupNotifications', true);
    return push(await users.find({ useMasterKey: true }), req);
});
