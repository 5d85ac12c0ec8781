#!/usr/bin/env python3
"""Stand-in for the VelviTia controller: the server the kiosk app talks to, which is not part of
this project. It answers the requests the app makes, from its own state, on 127.0.0.1 only.

  python3 stubs/controller.py --port 8080 --token secret --pin 1234 --operator op1:4711

Requests without the cookie rc_device_token=<token> get 401 (GET / excepted: the web UI page).
Notifications are added while it runs: POST /notifications {"title", "body", "url"}.
An update is offered from a file velvitia-kiosk-<version code>-<version name>.apk beside this
script. Uploads, records and reports are kept under --data.
"""
import argparse
import datetime
import glob
import hashlib
import json
import os
import re
import secrets
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
FLIGHT_RECORD = re.compile(r"^DJIFlightRecord_\d{4}-\d{2}-\d{2}_\[\d{2}-\d{2}-\d{2}]\.txt$")
APK = re.compile(r"^velvitia-kiosk-(\d+)-(.+)\.apk$")


def pin_block(pin, iterations):
    """PBKDF2WithHmacSHA256, 256 bit, lowercase hex: what the app derives to compare."""
    salt = secrets.token_bytes(16)
    digest = hashlib.pbkdf2_hmac("sha256", pin.encode(), salt, iterations, 32)
    return {"salt": salt.hex(), "hash": digest.hex(), "iterations": iterations}


def now():
    return datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%fZ")


class State:
    def __init__(self, args):
        self.args = args
        self.settings_pin = pin_block(args.pin, 120_000) if args.pin else None
        if self.settings_pin:
            self.settings_pin["relock_minutes"] = args.relock_minutes
        self.operators = []
        for spec in args.operator:
            op_id, _, pin = spec.partition(":")
            self.operators.append({"id": op_id, "pin": pin_block(pin, 60_000)})
        self.notifications = []
        self.records = {}
        self.uploads = os.path.join(args.data, "flugaufzeichnungen")
        self.reports = os.path.join(args.data, "fehlerberichte")
        os.makedirs(self.uploads, exist_ok=True)
        os.makedirs(self.reports, exist_ok=True)

    def guides(self):
        with open(self.args.guides, encoding="utf-8") as f:
            data = json.load(f)
        mtime = os.path.getmtime(self.args.guides)
        stamp = datetime.datetime.fromtimestamp(mtime, datetime.timezone.utc).isoformat()
        return {"updated_at": data.get("updated_at", stamp), "guides": data.get("guides", [])}

    def release(self):
        found = [(int(m.group(1)), m.group(2), name) for name in map(os.path.basename, glob.glob(os.path.join(HERE, "*.apk")))
                 if (m := APK.match(name))]
        if not found:
            return None
        code, version, name = max(found)
        return {"version_code": code, "version_name": version, "url": "/app/" + name}


class Handler(BaseHTTPRequestHandler):
    state = None

    def reply(self, status, body=b"", content_type="application/json"):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def paired(self):
        cookies = dict(part.strip().split("=", 1) for part in self.headers.get("Cookie", "").split(";") if "=" in part)
        if cookies.get("rc_device_token") == self.state.args.token:
            return True
        self.reply(401, {"error": "Gerät nicht gekoppelt"})
        return False

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_GET(self):
        s = self.state
        if self.path == "/":
            page = "<!doctype html><title>VelviTia Controller (Stand-in)</title><h1>VelviTia Controller</h1>"
            return self.reply(200, page.encode(), "text/html; charset=utf-8")
        if not self.paired():
            return
        if self.path == "/app/config.json":
            config = {"emergency_guides": s.guides()}
            if s.settings_pin:
                config["settings_pin"] = s.settings_pin
            return self.reply(200, config)
        if self.path == "/app/offline-data.json":
            return self.reply(200, {"operators": s.operators})
        if self.path == "/notifications/inbox":
            unread = sum(1 for n in s.notifications if not n["read"])
            return self.reply(200, {"unread_count": unread, "notifications": s.notifications})
        if self.path == "/flugaufzeichnungen/api/bekannt":
            files = [{"name": n, "size": os.path.getsize(os.path.join(s.uploads, n))} for n in sorted(os.listdir(s.uploads))]
            return self.reply(200, {"files": files})
        if self.path == "/app/android-release.json":
            release = s.release()
            return self.reply(200, release) if release else self.reply(404, {"error": "kein Release"})
        release = s.release()
        if release and self.path == release["url"]:
            with open(os.path.join(HERE, self.path[len("/app/"):]), "rb") as f:
                return self.reply(200, f.read(), "application/vnd.android.package-archive")
        self.reply(404, {"error": "unbekannt"})

    def do_POST(self):
        s = self.state
        if not self.paired():
            return
        data = self.body()
        if self.path == "/notifications":
            item = json.loads(data or b"{}")
            s.notifications.append({"id": str(len(s.notifications) + 1), "title": item.get("title", ""),
                                    "body": item.get("body", ""), "created_at": now(), "read": False,
                                    "url": item.get("url")})
            return self.reply(201, s.notifications[-1])
        if self.path == "/app/offline-sync":
            try:
                record = json.loads(data)
            except ValueError:
                record = None
            if not isinstance(record, dict) or not record.get("client_id"):
                return self.reply(422, {"error": "client_id fehlt"})
            s.records[record["client_id"]] = record
            return self.reply(200, {"ok": True, "stored": len(s.records)})
        if self.path == "/flugaufzeichnungen/api/upload":
            name = self.headers.get("X-Filename", "")
            if not FLIGHT_RECORD.match(name):
                return self.reply(422, {"error": "keine Flugaufzeichnung"})
            with open(os.path.join(s.uploads, name), "wb") as f:
                f.write(data)
            return self.reply(200, {"ok": True})
        if self.path == "/app/fehlerbericht":
            name = "fehlerbericht-%s.zip" % now().replace(":", "-")
            with open(os.path.join(s.reports, name), "wb") as f:
                f.write(data)
            return self.reply(200, {"ok": True, "name": name})
        self.reply(404, {"error": "unbekannt"})


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--token", default="dev-token", help="the rc_device_token a paired device sends")
    parser.add_argument("--pin", help="settings PIN; none: the settings stay open")
    parser.add_argument("--relock-minutes", type=int, default=5)
    parser.add_argument("--operator", action="append", default=[], help="id:pin for offline mode, repeatable")
    parser.add_argument("--guides", default=os.path.join(HERE, "guides.json"))
    parser.add_argument("--data", default=os.path.join(HERE, "data"))
    args = parser.parse_args()
    Handler.state = State(args)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("VelviTia controller stand-in on http://127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
