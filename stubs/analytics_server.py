#!/usr/bin/env python3
"""A stand-in for the analytics server that the library reports to (TestinConstants.preUrl).

POST /tts/register keeps and prints each registration and gives the device a new did.
POST /tts/report keeps and prints each report, and answers code 0 with the policy, session and
silence values that the server was started with. GET on either path lists what it kept.
A body that isn't a JSON object gets a non-zero code and a message.

    python3 stubs/analytics_server.py [--port 8080] [--policy 1] [--session 30] [--silence 0]
"""
import argparse
import json
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path not in self.server.kept:
            return self.answer(404, {"code": 404, "msg": "no such path"})
        with self.server.lock:
            self.answer(200, list(self.server.kept[self.path]))

    def do_POST(self):
        text = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8", "replace")
        try:
            body = json.loads(text)
        except ValueError:
            body = None
        if self.path not in self.server.kept:
            return self.answer(404, {"code": 404, "msg": "no such path"})
        if not isinstance(body, dict) or "app" not in body:
            return self.answer(200, {"code": 1, "msg": "the body is not a JSON object with an app"})
        print(self.path, json.dumps(body, ensure_ascii=False), flush=True)
        with self.server.lock:
            self.server.kept[self.path].append(body)
        if self.path == "/tts/register":
            return self.answer(200, {"code": 0, "did": uuid.uuid4().hex})
        options = self.server.options
        self.answer(200, {"code": 0, "policy": options.policy, "session": options.session,
                          "silence": options.silence})

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080, help="0 picks a free port")
    parser.add_argument("--policy", type=int, default=1, help="0 cache, 1 send at once, 2 silent")
    parser.add_argument("--session", type=int, default=30, help="session continue seconds")
    parser.add_argument("--silence", type=int, default=0, help="silence days under policy 2")
    options = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", options.port), Handler)
    server.options, server.lock = options, threading.Lock()
    server.kept = {"/tts/register": [], "/tts/report": []}
    print("listening on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
