#!/usr/bin/env python3
# Stand-in for a network TV tuner's HTTP streaming port: GET /tunerN/vCHANNEL streams the channel
# as MPEG transport packets, one MPEG-2 picture header a packet at 30 pictures a second, with a
# sequence header carrying the channel's picture size every 15 pictures, until the client goes
# away. A channel outside the lineup answers 404 and a tuner already streaming to another client
# answers 503, each with an X-HDHomeRun-Error header. It encodes no real video.
#
#   hdhomerun.py [--bind 127.0.0.1] [--port 5004] [--tuners 2] [--lineup 2.1=1920x1080,5.1=1280x720]
import argparse, re, struct, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

args = argparse.ArgumentParser()
args.add_argument('--bind', default='0.0.0.0')
args.add_argument('--port', type=int, default=5004)
args.add_argument('--tuners', type=int, default=2)
args.add_argument('--lineup', default='2.1=1920x1080,5.1=1280x720')
options = args.parse_args()
lineup = {name: tuple(int(v) for v in size.split('x'))
          for name, size in (item.split('=') for item in options.lineup.split(','))}
busy, lock = set(), threading.Lock()


def packet(width, height, sequence):
    # One 188-byte transport packet on PID 0x100 whose payload holds a picture header, after a
    # sequence header when one is due.
    header = b'\x00\x00\x01\xb3' + struct.pack('>I', (width << 20) | (height << 8) | 0x13) if sequence else b''
    return (b'\x47\x41\x00\x10' + header + b'\x00\x00\x01\x00\x00\x0f\xff\xf8').ljust(188, b'\xff')


class Tuner(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.0'

    def refuse(self, status, error):
        self.send_response(status)
        if error:
            self.send_header('X-HDHomeRun-Error', error)
        self.send_header('Content-Length', '0')
        self.end_headers()

    def do_GET(self):
        match = re.fullmatch(r'/tuner(\d+)/v([0-9.]+)', self.path.split('?')[0])
        if not match or not 0 <= int(match.group(1)) < options.tuners:
            return self.refuse(404, None)
        tuner, channel = int(match.group(1)), match.group(2)
        if channel not in lineup:
            return self.refuse(404, '801 Unknown Channel')
        with lock:
            if tuner in busy:
                return self.refuse(503, '804 Tuner In Use')
            busy.add(tuner)
        try:
            self.send_response(200)
            self.send_header('Content-Type', 'video/mpeg')
            self.end_headers()
            picture = 0
            while True:
                self.wfile.write(packet(*lineup[channel], picture % 15 == 0))
                self.wfile.flush()
                picture += 1
                time.sleep(1 / 30)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            with lock:
                busy.discard(tuner)

    def log_message(self, *_):
        pass


ThreadingHTTPServer((options.bind, options.port), Tuner).serve_forever()
