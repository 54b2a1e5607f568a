#!/usr/bin/env python3
"""Stand-in for the TalraVio controller, the server that manages encoders and their tuners. It is
not the real controller: it keeps in memory the devices that register (POST /api/devices/register)
and their heartbeats (POST /api/devices/ID/heartbeat, shouldReregister for an unknown id), takes
tune requests (POST /api/tune) and reports the last one as now playing (POST /api/now-playing),
and serves a guide built from the channels tuned so far (GET /api/xmltv, POST /api/xmltv/fetch,
GET /api/xmltv/fetch-status). GET /api/devices lists what it holds. Usage: controller.py PORT"""
import json
import os
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LOCK = threading.Lock()
DEVICES, CHANNELS, STATE = {}, [], {'now_playing': None, 'fetches': 0, 'fetched_at': None}


class Controller(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get('Content-Length') or 0)
        return json.loads(self.rfile.read(length) or b'{}')

    def do_GET(self):
        url = urlparse(self.path)
        with LOCK:
            if url.path == '/api/devices':
                return self.answer(200, {'devices': list(DEVICES.values())})
            if url.path == '/api/xmltv':
                query = {key: values[0] for key, values in parse_qs(url.query).items()}
                channels = [c for c in CHANNELS if 'channel' not in query or c['number'] == query['channel']]
                return self.answer(200, {'success': True, 'channels': channels, 'fetched_at': STATE['fetched_at']})
            if url.path == '/api/xmltv/fetch-status':
                return self.answer(200, {'success': True, 'running': False, 'fetches': STATE['fetches'],
                                         'fetched_at': STATE['fetched_at']})
        self.answer(404, {'success': False, 'error': 'not found'})

    def do_POST(self):
        path = urlparse(self.path).path
        try:
            body = self.body()
        except ValueError:
            return self.answer(400, {'success': False, 'error': 'invalid JSON'})
        parts = path.strip('/').split('/')
        with LOCK:
            if path == '/api/devices/register':
                if not body.get('id'):
                    return self.answer(400, {'success': False, 'error': 'id required'})
                DEVICES[body['id']] = {'id': body['id'], 'name': body.get('name'), 'registration': body,
                                       'heartbeats': 0, 'state': None}
                return self.answer(200, {'success': True, 'id': body['id']})
            if len(parts) == 4 and parts[:2] == ['api', 'devices'] and parts[3] == 'heartbeat':
                device = DEVICES.get(parts[2])
                if device is None:
                    return self.answer(200, {'ok': False, 'shouldReregister': True})
                device['heartbeats'] += 1
                device['state'] = body.get('state')
                return self.answer(200, {'ok': True})
            if path == '/api/tune':
                number = str(body.get('channel') or body.get('number') or '').strip()
                if not number:
                    return self.answer(400, {'success': False, 'error': 'channel required'})
                if not any(c['number'] == number for c in CHANNELS):
                    CHANNELS.append({'number': number, 'name': 'Channel ' + number})
                STATE['now_playing'] = {'channel': number, 'since': time.strftime('%Y-%m-%dT%H:%M:%SZ', time.gmtime())}
                return self.answer(200, {'success': True, 'mode': 'controller', 'channel': number})
            if path == '/api/now-playing':
                return self.answer(200, {'success': True, 'now_playing': STATE['now_playing']})
            if path == '/api/xmltv/fetch':
                STATE['fetches'] += 1
                STATE['fetched_at'] = time.strftime('%Y-%m-%dT%H:%M:%SZ', time.gmtime())
                return self.answer(200, {'success': True, 'channels': len(CHANNELS)})
        self.answer(404, {'success': False, 'error': 'not found'})


def watch_parent(parent):
    # The process that started this one owns it: when that is gone, so is the controller.
    while os.getppid() == parent:
        time.sleep(1)
    os._exit(0)


threading.Thread(target=watch_parent, args=(os.getppid(),), daemon=True).start()
ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Controller).serve_forever()
