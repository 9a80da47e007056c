// Stand-in for the app's messaging server, which cannot be had here: a socket.io 0.9 server.
// It listens on 127.0.0.1 on the port given (0 for any) and prints "listening <port>".
// On each connection it asks "request_identity" and keeps the id that "identity" gives; each
// "message" it receives goes out as "message" {from, content} to every identified connection.
var http = require('http');
var server = http.createServer();
// A client that closes its socket while the server still writes to it must not stop the server.
server.on('connection', function (socket) { socket.on('error', function () {}); });
var io = require('socket.io').listen(server, { log: false });

io.sockets.on('connection', function (socket) {
    socket.on('identity', function (identity) {
        socket.identity = identity && identity.id;
        console.log('identity ' + socket.identity);
    });
    socket.on('message', function (message) {
        io.sockets.clients().forEach(function (client) {
            if (client.identity !== undefined) {
                client.emit('message', { from: socket.identity, content: message && message.content });
            }
        });
    });
    socket.emit('request_identity');
});

server.listen(parseInt(process.argv[2] || '0', 10), '127.0.0.1', function () {
    console.log('listening ' + server.address().port);
});
