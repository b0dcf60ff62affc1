// Stands in for the devices behind a push service (none exists here): accepts every push for every installation.
// parse-server records each push in _PushStatus.
module.exports = class PushAdapter {
    getValidPushTypes() {
        return ['android', 'ios'];
    }

    send(body, installations) {
        return Promise.resolve(installations.map(({ deviceType, deviceToken }) =>
            ({ device: { deviceType, deviceToken }, transmitted: true })));
    }
};
