#!/usr/bin/env python3
"""Stand-in for an IPTV provider (plain HTTP on 127.0.0.1), written from the app's own clients.

Serves, from the catalogue in provider-data.json, the Xtream Codes API (/player_api.php), an XMLTV
guide (/xmltv.php), an M3U playlist (/playlist.m3u), media (/live/, /movie/, /series/,
/timeshift/: a short WAV tone made here; ID.m3u8: HLS of the tone as PCM in fragmented MP4,
ID.mpd: DASH of the same) and artwork (/art/ID.png: a small PNG made here). A channel marked
refuses_ts answers .ts with 403; in the M3U it is its .m3u8, a channel marked dash its .mpd. One
marked refuses_m3u8 is listed to Xtream as m3u8 and answers .m3u8 with 403.
Guide programmes are laid around the time the server started. Every request is logged on stdout.

    python3 stubs/provider.py [PORT]      (0 or nothing: a free port; the first line says which)
"""
import base64
import json
import math
import os
import struct
import sys
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, "provider-data.json"), encoding="utf-8"))
START = int(time.time()) // 1800 * 1800
SLOT = 1800


def schedule(channel):
    """Programmes of 30 minutes from six hours before the start to six hours after it."""
    shows = channel["shows"]
    out = []
    for index, slot in enumerate(range(-12, 12)):
        begin = START + slot * SLOT
        title = shows[index % len(shows)]
        out.append({"title": title, "description": f"{title} auf {channel['name']}",
                    "start": begin, "stop": begin + SLOT})
    return out


RATE = 8000
SEGMENT = 2
SEGMENTS = 5


def pcm(seconds, frequency, first=0):
    """16-bit little-endian mono samples of a sine tone, from sample number first on."""
    return b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * frequency * i / RATE)))
                    for i in range(first, first + RATE * seconds))


def tone(seconds, frequency):
    samples = pcm(seconds, frequency)
    return (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE * 2, 2, 16)
            + b"data" + struct.pack("<I", len(samples)) + samples)


def box(kind, *parts):
    data = b"".join(parts)
    return struct.pack(">I", 8 + len(data)) + kind + data


def full(kind, version, flags, *parts):
    return box(kind, struct.pack(">I", version << 24 | flags), *parts)


def init_segment():
    """Fragmented MP4 header of one track: the tone as PCM in a 'sowt' entry, which needs no codec."""
    matrix = struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    sowt = box(b"sowt", bytes(6), struct.pack(">HHHIHHHHI", 1, 0, 0, 0, 1, 16, 0, 0, RATE << 16))
    stbl = box(b"stbl", full(b"stsd", 0, 0, struct.pack(">I", 1), sowt),
               *(full(kind, 0, 0, bytes(4)) for kind in (b"stts", b"stsc", b"stco")), full(b"stsz", 0, 0, bytes(8)))
    minf = box(b"minf", full(b"smhd", 0, 0, bytes(4)),
               box(b"dinf", full(b"dref", 0, 0, struct.pack(">I", 1), full(b"url ", 0, 1))), stbl)
    mdia = box(b"mdia", full(b"mdhd", 0, 0, struct.pack(">IIIIHH", 0, 0, RATE, 0, 0x55C4, 0)),
               full(b"hdlr", 0, 0, struct.pack(">I4s12x", 0, b"soun"), b"\0"), minf)
    trak = box(b"trak", full(b"tkhd", 0, 3, struct.pack(">5I8xHHHH", 0, 0, 1, 0, 0, 0, 0, 0x100, 0), matrix,
                             bytes(8)), mdia)
    return box(b"ftyp", b"iso6", bytes(4), b"iso6mp41") + box(
        b"moov", full(b"mvhd", 0, 0, struct.pack(">5IH10x", 0, 0, 1000, 0, 0x10000, 0x100), matrix, bytes(24),
                      struct.pack(">I", 2)), trak, box(b"mvex", full(b"trex", 0, 0, struct.pack(">5I", 1, 1, 0, 0, 0))))


def media_segment(number, frequency):
    """Segment number of the tone: a movie fragment of 100 ms samples and its data."""
    frames = RATE // 10
    def moof(offset):
        return box(b"moof", full(b"mfhd", 0, 0, struct.pack(">I", number + 1)), box(
            b"traf", full(b"tfhd", 0, 0x020018, struct.pack(">3I", 1, frames, frames * 2)),
            full(b"tfdt", 1, 0, struct.pack(">Q", number * SEGMENT * RATE)),
            full(b"trun", 0, 1, struct.pack(">2I", SEGMENT * 10, offset))))
    return moof(len(moof(0)) + 8) + box(b"mdat", pcm(SEGMENT, frequency, number * SEGMENT * RATE))


def hls(stream):
    return (f'#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:{SEGMENT}\n#EXT-X-MAP:URI="{stream}.mp4"\n'
            + "".join(f"#EXTINF:{SEGMENT}.0,\n{stream}-{n}.m4s\n" for n in range(SEGMENTS)) + "#EXT-X-ENDLIST\n")


def mpd(stream):
    return (f'<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" minBufferTime="PT{SEGMENT}S"'
            f' mediaPresentationDuration="PT{SEGMENTS * SEGMENT}S"><Period><AdaptationSet mimeType="audio/mp4"'
            f' codecs="mp4a.40.2"><Representation id="tone" bandwidth="{RATE * 16}" audioSamplingRate="{RATE}">'
            f'<SegmentTemplate initialization="{stream}.mp4" media="{stream}-$Number$.m4s" startNumber="0"'
            f' duration="{SEGMENT}" timescale="1"/></Representation></AdaptationSet></Period></MPD>\n')


def png(width, height, rgb):
    row = b"\x00" + bytes(rgb) * width
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def b64(text):
    return base64.b64encode(text.encode("utf-8")).decode("ascii")


def xmltv_time(seconds):
    return time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(seconds))


class Provider(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def send(self, status, body, kind):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def json(self, value):
        self.send(200, json.dumps(value, ensure_ascii=False), "application/json")

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        print(f"{self.command} {self.path}", flush=True)
        url = urlparse(self.path)
        query = {key: values[0] for key, values in parse_qs(url.query).items()}
        parts = [part for part in url.path.split("/") if part]
        if url.path == "/player_api.php":
            return self.api(query)
        if url.path == "/xmltv.php":
            return self.xmltv()
        if url.path == "/playlist.m3u":
            return self.m3u()
        if parts and parts[0] in ("live", "movie", "series", "timeshift"):
            if len(parts) < 4 or parts[1] != DATA["username"] or parts[2] != DATA["password"]:
                return self.send(403, "forbidden", "text/plain")
            name, _, kind = parts[-1].partition(".")
            stream, _, number = name.partition("-")
            frequency = 300 + int(stream) % 500 if stream.isdigit() else 440
            channel = self.find(DATA["live"], "stream_id", stream) if parts[0] == "live" else None
            if channel and channel.get(f"refuses_{kind}"):
                return self.send(403, "forbidden", "text/plain")
            if kind == "m3u8":
                return self.send(200, hls(name), "application/vnd.apple.mpegurl")
            if kind == "mpd":
                return self.send(200, mpd(name), "application/dash+xml")
            if kind == "mp4":
                return self.send(200, init_segment(), "audio/mp4")
            if kind == "m4s":
                return self.send(200, media_segment(int(number), frequency), "audio/mp4")
            return self.send(200, tone(5, frequency), "audio/wav")
        if len(parts) == 2 and parts[0] == "art":
            seed = sum(parts[1].encode())
            return self.send(200, png(32, 32, (seed * 37 % 256, seed * 91 % 256, 160)), "image/png")
        self.send(404, "not found", "text/plain")

    def base(self):
        return f"http://{self.headers.get('Host')}"

    def api(self, query):
        action = query.get("action", "")
        if query.get("username") != DATA["username"] or query.get("password") != DATA["password"]:
            # The account check answers; every other action refuses unknown credentials.
            if action:
                return self.send(401, "unauthorized", "text/plain")
            return self.json({"user_info": {"auth": 0}})
        art = self.base() + "/art/"
        if action == "":
            return self.json({
                "user_info": {"auth": 1, "status": "Active", "username": DATA["username"],
                              "exp_date": str(START + 365 * 86400),
                              "allowed_output_formats": ["m3u8", "ts"]},
                "server_info": {"url": self.headers.get("Host"), "time_now": time.strftime("%Y-%m-%d %H:%M:%S")}})
        if action == "get_live_categories":
            return self.json(DATA["live_categories"])
        if action == "get_vod_categories":
            return self.json(DATA["vod_categories"])
        if action == "get_series_categories":
            return self.json(DATA["series_categories"])
        if action == "get_live_streams":
            return self.json([{"num": i + 1, "stream_id": c["stream_id"], "name": c["name"],
                               "category_id": c["category_id"], "stream_icon": f"{art}{c['stream_id']}.png",
                               "epg_channel_id": c["epg_channel_id"],
                               "tv_archive": 1 if c["archive_days"] else 0,
                               "tv_archive_duration": c["archive_days"],
                               **({"container_extension": "m3u8"} if c.get("refuses_m3u8") else {})}
                              for i, c in enumerate(self.filtered(DATA["live"], query))])
        if action == "get_vod_streams":
            return self.json([{"num": i + 1, "stream_id": v["stream_id"], "name": v["name"],
                               "category_id": v["category_id"], "stream_icon": f"{art}{v['stream_id']}.png",
                               "container_extension": v["container_extension"], "rating": v["rating"],
                               "genre": v["genre"], "plot": v["plot"], "release_date": v["year"]}
                              for i, v in enumerate(self.filtered(DATA["vod"], query))])
        if action == "get_series":
            return self.json([{"num": i + 1, "series_id": s["series_id"], "name": s["name"],
                               "category_id": s["category_id"], "cover": f"{art}{s['series_id']}.png",
                               "plot": s["plot"], "genre": s["genre"], "rating": s["rating"],
                               "release_date": s["year"]}
                              for i, s in enumerate(self.filtered(DATA["series"], query))])
        if action == "get_vod_info":
            movie = self.find(DATA["vod"], "stream_id", query.get("vod_id"))
            if movie is None:
                return self.json({"info": [], "movie_data": []})
            return self.json({"info": {"plot": movie["plot"], "cover_big": f"{art}{movie['stream_id']}.png",
                                       "genre": movie["genre"], "rating": movie["rating"],
                                       "releasedate": movie["year"], "duration": movie["duration"],
                                       "cast": movie["cast"], "director": movie["director"]},
                              "movie_data": {"stream_id": movie["stream_id"], "name": movie["name"],
                                             "container_extension": movie["container_extension"]}})
        if action == "get_series_info":
            show = self.find(DATA["series"], "series_id", query.get("series_id"))
            if show is None:
                return self.json({"info": [], "episodes": []})
            episodes = {}
            for season, titles in show["seasons"].items():
                episodes[season] = [{"id": str(show["series_id"] * 100 + int(season) * 10 + n),
                                     "episode_num": n, "season": int(season), "title": title,
                                     "container_extension": "wav",
                                     "info": {"plot": f"{title} ({show['name']})",
                                              "movie_image": f"{art}{show['series_id']}-{season}-{n}.png"}}
                                    for n, title in enumerate(titles, 1)]
            return self.json({"info": {"name": show["name"], "plot": show["plot"],
                                       "cover": f"{art}{show['series_id']}.png", "genre": show["genre"],
                                       "rating": show["rating"], "releaseDate": show["year"],
                                       "cast": show["cast"], "director": show["director"]},
                              "episodes": episodes})
        if action in ("get_short_epg", "get_simple_data_table"):
            channel = self.find(DATA["live"], "stream_id", query.get("stream_id"))
            if channel is None:
                return self.json({"epg_listings": []})
            now = time.time()
            listings = schedule(channel)
            if action == "get_short_epg":
                listings = [p for p in listings if p["stop"] > now][:int(query.get("limit", "4"))]
            return self.json({"epg_listings": [
                {"id": str(p["start"]), "epg_id": channel["epg_channel_id"], "title": b64(p["title"]),
                 "description": b64(p["description"]), "start_timestamp": str(p["start"]),
                 "stop_timestamp": str(p["stop"]),
                 "has_archive": 1 if channel["archive_days"] and p["stop"] <= now else 0}
                for p in listings]})
        return self.json([])

    @staticmethod
    def filtered(items, query):
        category = query.get("category_id")
        return [item for item in items if not category or item["category_id"] == category]

    @staticmethod
    def find(items, key, value):
        return next((item for item in items if str(item[key]) == str(value)), None)

    def xmltv(self):
        lines = ['<?xml version="1.0" encoding="UTF-8"?>', "<tv>"]
        for channel in DATA["live"]:
            lines.append(f'<channel id="{channel["epg_channel_id"]}"><display-name>{channel["name"]}'
                         "</display-name></channel>")
        for channel in DATA["live"]:
            for p in schedule(channel):
                lines.append(f'<programme start="{xmltv_time(p["start"])}" stop="{xmltv_time(p["stop"])}" '
                             f'channel="{channel["epg_channel_id"]}"><title>{p["title"]}</title>'
                             f'<desc>{p["description"]}</desc></programme>')
        lines.append("</tv>")
        self.send(200, "\n".join(lines), "application/xml")

    def m3u(self):
        base = self.base()
        user, password = DATA["username"], DATA["password"]
        lines = [f'#EXTM3U x-tvg-url="{base}/xmltv.php"']
        categories = {c["category_id"]: c["category_name"] for key in ("live_categories", "vod_categories",
                      "series_categories") for c in DATA[key]}
        for c in DATA["live"]:
            catchup = (f' catchup="default" catchup-days="{c["archive_days"]}"'
                       ' catchup-source="?utc={utc}&amp;start={utc:YmdHMS}&amp;duration=${duration}"'
                       if c["archive_days"] else "")
            lines.append(f'#EXTINF:-1 tvg-id="{c["epg_channel_id"]}" tvg-logo="{base}/art/{c["stream_id"]}.png" '
                         f'group-title="{categories[c["category_id"]]}"{catchup},{c["name"]}')
            kind = "m3u8" if c.get("refuses_ts") else "mpd" if c.get("dash") else "ts"
            lines.append(f"{base}/live/{user}/{password}/{c['stream_id']}.{kind}")
        for v in DATA["vod"]:
            lines.append(f'#EXTINF:-1 tvg-logo="{base}/art/{v["stream_id"]}.png" '
                         f'group-title="{categories[v["category_id"]]}",{v["name"]}')
            lines.append(f"{base}/movie/{user}/{password}/{v['stream_id']}.{v['container_extension']}")
        for s in DATA["series"]:
            for season, titles in s["seasons"].items():
                for n, title in enumerate(titles, 1):
                    lines.append(f'#EXTINF:-1 tvg-logo="{base}/art/{s["series_id"]}.png" '
                                 f'group-title="{categories[s["category_id"]]}",{s["name"]} S{int(season):02d}E{n:02d}')
                    lines.append(f"{base}/series/{user}/{password}/{s['series_id'] * 100 + int(season) * 10 + n}.wav")
        self.send(200, "\n".join(lines) + "\n", "audio/x-mpegurl")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Provider)
    print(f"port {server.server_address[1]}", flush=True)
    server.serve_forever()
