#!/usr/bin/env python3
"""Stand-in for the fixed HTTPS hosts the app names, on 127.0.0.1:443, written from the app's callers.

- updates.example: /update.json, built from the offer file (versionCode, versionName, changes,
  and optionally apkUrl), read on every request so a run can change what is offered.
- sync-service.example: the device sync API (/api/pair/start, /api/pair/status, /api/pair/claim,
  /api/sync/push, /api/sync/pull, /api/pair/revoke); pairing codes, tokens, revisions and the
  pushed payload are held in memory.
- easylist.to: the filter lists in stubs/easylist/.

On start it makes a key and a certificate for the three names (openssl), a trust store for the JVM
(keytool) and a hosts file, all in OUT, and prints "ready" once it listens. Point a JVM at it with
-Djdk.net.hosts.file=OUT/hosts -Djavax.net.ssl.trustStore=OUT/truststore.jks
-Djavax.net.ssl.trustStorePassword=changeit.

    python3 stubs/hosts.py [OUT [OFFER]]      (defaults: target/stubs, stubs/update-offer.json)
"""
import json
import os
import secrets
import ssl
import subprocess
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, "..", "target", "stubs"))
OFFER = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "update-offer.json"))
NAMES = ["updates.example", "sync-service.example", "easylist.to"]
LISTS = {"/easylist/easylist.txt": "easylist.txt", "/easylist/easyprivacy.txt": "easyprivacy.txt",
         "/easylistgermany/easylistgermany.txt": "easylistgermany.txt"}
PAIR_TTL = 10 * 60

pairs = {}
lock = threading.Lock()


def make_certificate():
    os.makedirs(OUT, exist_ok=True)
    key, cert, store = (os.path.join(OUT, name) for name in ("key.pem", "cert.pem", "truststore.jks"))
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2",
                    "-keyout", key, "-out", cert, "-subj", "/CN=streamy stand-in",
                    "-addext", "subjectAltName=" + ",".join("DNS:" + n for n in NAMES)],
                   check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stand-in", "-file", cert,
                    "-keystore", store, "-storepass", "changeit", "-storetype", "JKS"],
                   check=True, capture_output=True)
    with open(os.path.join(OUT, "hosts"), "w") as hosts:
        hosts.write("127.0.0.1 localhost\n" + "".join(f"127.0.0.1 {n}\n" for n in NAMES))
    return cert, key


class SyncError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def linked(request):
    """The pair a device's id and token name; its role is the token's."""
    pair = pairs.get(request.get("deviceId", ""))
    if pair is None:
        raise SyncError(410, "Dieses Gerät ist nicht mehr verbunden.")
    token = request.get("token", "")
    if token and token == pair["tvToken"]:
        return pair, "tv"
    if token and token == pair.get("phoneToken"):
        return pair, "phone"
    # 403, not 401: the JDK's connection throws on a 401 to a streamed request and drops the text.
    raise SyncError(403, "Geräte-Anmeldung ist ungültig.")


def sync(path, request):
    with lock:
        if path == "/api/pair/start":
            device = secrets.token_hex(8)
            code = f"{secrets.randbelow(10 ** 6):06d}"
            pairs[device] = {"tvToken": secrets.token_hex(16), "phoneToken": None, "code": code,
                             "expiresAt": int((time.time() + PAIR_TTL) * 1000), "revision": 0, "payload": None}
            pair = pairs[device]
            return {"deviceId": device, "tvToken": pair["tvToken"], "code": code, "expiresAt": pair["expiresAt"]}
        if path == "/api/pair/claim":
            code = str(request.get("code", "")).strip()
            now = time.time() * 1000
            for device, pair in pairs.items():
                if pair["code"] == code and pair["phoneToken"] is None and pair["expiresAt"] > now:
                    pair["phoneToken"] = secrets.token_hex(16)
                    pair["code"] = None
                    return {"deviceId": device, "phoneToken": pair["phoneToken"]}
            raise SyncError(404, "Der Code ist ungültig oder abgelaufen.")
        pair, role = linked(request)
        if path == "/api/pair/status":
            return {"paired": pair["phoneToken"] is not None}
        if path == "/api/sync/push":
            if role != "phone":
                raise SyncError(403, "Nur das Handy kann Wiedergabelisten senden.")
            payload = request.get("payload")
            if not isinstance(payload, dict) or not isinstance(payload.get("sources"), list):
                raise SyncError(400, "Die Wiedergabelisten sind ungültig.")
            pair["payload"] = payload
            pair["revision"] += 1
            return {"revision": pair["revision"]}
        if path == "/api/sync/pull":
            changed = pair["payload"] is not None and int(request.get("revision", 0)) != pair["revision"]
            answer = {"paired": pair["phoneToken"] is not None, "changed": changed, "revision": pair["revision"]}
            if changed:
                answer["payload"] = pair["payload"]
            return answer
        if path == "/api/pair/revoke":
            del pairs[request["deviceId"]]
            return {}
        raise SyncError(404, "Unbekannte Anfrage.")


class Hosts(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def send(self, status, body, kind):
        data = body.encode("utf-8") if isinstance(body, str) else body
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def host(self):
        return (self.headers.get("Host") or "").split(":")[0]

    def do_GET(self):
        print(f"GET {self.host()}{self.path}", flush=True)
        if self.host() == "updates.example" and self.path == "/update.json":
            with open(OFFER, encoding="utf-8") as offer_file:
                offer = json.load(offer_file)
            offer.setdefault("apkUrl", f"https://updates.example/streamy-{offer['versionName']}.apk")
            return self.send(200, json.dumps(offer, ensure_ascii=False), "application/json")
        if self.host() == "easylist.to" and self.path in LISTS:
            with open(os.path.join(HERE, "easylist", LISTS[self.path]), "rb") as filter_list:
                return self.send(200, filter_list.read(), "text/plain; charset=utf-8")
        self.send(404, "not found", "text/plain")

    def do_POST(self):
        print(f"POST {self.host()}{self.path}", flush=True)
        if self.host() != "sync-service.example":
            return self.send(404, "not found", "text/plain")
        try:
            length = int(self.headers.get("Content-Length", "0"))
            request = json.loads(self.rfile.read(length) or b"{}")
            answer, status = dict(sync(self.path, request), ok=True), 200
        except SyncError as error:
            answer, status = {"ok": False, "error": str(error)}, error.status
        except (ValueError, KeyError, TypeError):
            answer, status = {"ok": False, "error": "Ungültige Anfrage."}, 400
        self.send(status, json.dumps(answer, ensure_ascii=False), "application/json")


if __name__ == "__main__":
    cert, key = make_certificate()
    server = ThreadingHTTPServer(("127.0.0.1", 443), Hosts)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("ready", flush=True)
    server.serve_forever()
