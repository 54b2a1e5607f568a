#!/usr/bin/env python3
"""Stand-in for the media server binary (MediaMTX) that MediaMtxServer launches as
nativeLibraryDir/libmediamtx.so CONFIG. It is not the real server: it reads the YAML that
MediaMtxServer writes, answers the /v3 API calls the app makes from its own state, and takes the
RTSP publish session (ANNOUNCE, SETUP with TCP interleaving, RECORD, OPTIONS), counting what it
receives per path, and opens the HLS and WebRTC listeners its config names. It serves no readers:
those listeners answer every request with 404."""
import json
import os
import re
import socket
import sys
import threading
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def log(message):
    print(time.strftime('%Y/%m/%d %H:%M:%S') + ' INF ' + message, flush=True)


def read_config(path):
    config, paths, section = {}, {}, None
    for line in open(path, encoding='utf-8'):
        if not line.strip() or line.lstrip().startswith('#'):
            continue
        indent = len(line) - len(line.lstrip())
        key, _, value = line.strip().partition(':')
        if indent == 0:
            config[key] = value.strip()
            section = key
        elif section == 'paths' and indent == 2:
            paths[key] = {'name': key, 'ready': False, 'readyTime': None, 'tracks': [],
                          'bytesReceived': 0, 'packetsReceived': 0}
    config['paths'] = paths
    return config


CONFIG = read_config(sys.argv[1])
LOCK = threading.Lock()


class Api(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        with LOCK:
            if self.path == '/v3/config/global/get':
                return self.answer(200, {key: value for key, value in CONFIG.items() if key != 'paths'})
            match = re.fullmatch(r'/v3/paths/get/([A-Za-z0-9_]+)', self.path)
            if match and match.group(1) in CONFIG['paths']:
                return self.answer(200, CONFIG['paths'][match.group(1)])
            if self.path in ('/v3/webrtcsessions/list', '/v3/hlsmuxers/list'):
                return self.answer(200, {'itemCount': 0, 'pageCount': 0, 'items': []})
        self.answer(404, {'error': 'not found'})


class Readers(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_GET(self):
        self.send_error(404)

    do_POST = do_GET


def read_request(stream):
    line = stream.readline()
    if not line:
        return None
    headers = {}
    while True:
        header = stream.readline().decode('ascii').strip()
        if not header:
            break
        name, _, value = header.partition(':')
        headers[name.strip().lower()] = value.strip()
    body = stream.read(int(headers.get('content-length', '0')))
    return line.decode('ascii').strip(), headers, body.decode('utf-8')


def serve_rtsp(connection, address):
    stream = connection.makefile('rb')
    session, path = '%08x' % (id(connection) & 0xffffffff), None
    try:
        while True:
            first = stream.peek(1)[:1] if hasattr(stream, 'peek') else b''
            if first == b'$':
                header = stream.read(4)
                if len(header) < 4:
                    break
                payload = stream.read(header[2] << 8 | header[3])
                with LOCK:
                    if path:
                        path['bytesReceived'] += len(payload)
                        path['packetsReceived'] += 1
                continue
            request = read_request(stream)
            if request is None:
                break
            line, headers, body = request
            method, uri = line.split(' ')[:2]
            name = re.sub(r'^rtsp://[^/]+/', '', uri).split('/')[0]
            extra = ''
            with LOCK:
                target = CONFIG['paths'].get(name)
                if target is None:
                    connection.sendall(('RTSP/1.0 404 Not Found\r\nCSeq: %s\r\n\r\n' % headers.get('cseq', '0')).encode())
                    continue
                if method == 'ANNOUNCE':
                    path = target
                    path['tracks'] = ['H264' if 'H264' in m else 'Opus' if 'opus' in m else 'MPEG-4 Audio'
                                      for m in re.findall(r'a=rtpmap:\d+ ([^\r\n]+)', body)]
                elif method == 'SETUP':
                    extra = 'Transport: %s\r\n' % headers.get('transport', '')
                elif method == 'RECORD':
                    path['ready'] = True
                    path['readyTime'] = datetime.now(timezone.utc).strftime('%Y-%m-%dT%H:%M:%SZ')
                    log('[RTSP] [session %s] is publishing to path \'%s\', %d tracks' % (session, name, len(path['tracks'])))
            connection.sendall(('RTSP/1.0 200 OK\r\nCSeq: %s\r\nSession: %s;timeout=60\r\n%s\r\n'
                                % (headers.get('cseq', '0'), session, extra)).encode())
    except (OSError, ValueError):
        pass
    finally:
        with LOCK:
            if path:
                path['ready'] = False
                path['readyTime'] = None
        log('[RTSP] [conn %s] closed' % address[0])
        connection.close()


def rtsp_loop(server):
    while True:
        connection, address = server.accept()
        threading.Thread(target=serve_rtsp, args=(connection, address), daemon=True).start()


def split(address):
    host, _, port = address.rpartition(':')
    return host, int(port)


def watch_parent(parent):
    # The app's process owns this one: when it is gone, so is the server.
    while os.getppid() == parent:
        time.sleep(1)
    os._exit(0)


threading.Thread(target=watch_parent, args=(os.getppid(),), daemon=True).start()
rtsp = socket.create_server(split(CONFIG['rtspAddress']))
threading.Thread(target=rtsp_loop, args=(rtsp,), daemon=True).start()
log('[RTSP] listener opened on ' + CONFIG['rtspAddress'] + ' (TCP)')
for protocol, key in (('HLS', 'hls'), ('WebRTC', 'webrtc')):
    if CONFIG.get(key) == 'yes':
        readers = ThreadingHTTPServer(split(CONFIG[key + 'Address']), Readers)
        threading.Thread(target=readers.serve_forever, daemon=True).start()
        log('[%s] listener opened on %s' % (protocol, CONFIG[key + 'Address']))
log('[API] listener opened on ' + CONFIG['apiAddress'])
ThreadingHTTPServer(split(CONFIG['apiAddress']), Api).serve_forever()
