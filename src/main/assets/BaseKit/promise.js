// Promise for script contexts whose engine has none: then/catch chaining, resolve, reject, all.
(function (global) {
    if (typeof global.Promise === 'function') {
        return;
    }
    var queue = [];
    function runLater(task) {
        queue.push(task);
        if (queue.length === 1) {
            var run = function () {
                while (queue.length > 0) {
                    queue[0]();
                    queue.shift();
                }
            };
            if (typeof timeout === 'function') {
                timeout(0, run);
            } else {
                run();
            }
        }
    }
    function Promise(executor) {
        var self = this;
        self.state = 'pending';
        self.value = undefined;
        self.handlers = [];
        function settle(state, value) {
            if (self.state !== 'pending') {
                return;
            }
            if (state === 'fulfilled' && value && typeof value.then === 'function') {
                value.then(function (v) { settle('fulfilled', v); }, function (e) { settle('rejected', e); });
                return;
            }
            self.state = state;
            self.value = value;
            var handlers = self.handlers;
            self.handlers = [];
            for (var i = 0; i < handlers.length; i++) {
                runLater(handlers[i]);
            }
        }
        try {
            executor(function (v) { settle('fulfilled', v); }, function (e) { settle('rejected', e); });
        } catch (e) {
            settle('rejected', e);
        }
        self._settle = settle;
    }
    Promise.prototype.then = function (onFulfilled, onRejected) {
        var self = this;
        return new Promise(function (resolve, reject) {
            var handle = function () {
                var callback = (self.state === 'fulfilled') ? onFulfilled : onRejected;
                if (typeof callback !== 'function') {
                    (self.state === 'fulfilled' ? resolve : reject)(self.value);
                    return;
                }
                try {
                    resolve(callback(self.value));
                } catch (e) {
                    reject(e);
                }
            };
            if (self.state === 'pending') {
                self.handlers.push(handle);
            } else {
                runLater(handle);
            }
        });
    };
    Promise.prototype['catch'] = function (onRejected) {
        return this.then(undefined, onRejected);
    };
    Promise.resolve = function (value) {
        return new Promise(function (resolve) { resolve(value); });
    };
    Promise.reject = function (reason) {
        return new Promise(function (resolve, reject) { reject(reason); });
    };
    Promise.all = function (promises) {
        return new Promise(function (resolve, reject) {
            var results = [], remaining = promises.length;
            if (remaining === 0) {
                resolve(results);
            }
            promises.forEach(function (p, i) {
                Promise.resolve(p).then(function (v) {
                    results[i] = v;
                    if (--remaining === 0) {
                        resolve(results);
                    }
                }, reject);
            });
        });
    };
    global.Promise = Promise;
}(this));
