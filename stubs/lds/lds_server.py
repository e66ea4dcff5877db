"""Stand-in for the location-data-services (LDS) HTTP API, which can't be had here: every endpoint
LdsUtils' callers use, answering in the shapes they parse, computed from each request (points from
the address text, isolines around the origin sized by the range, straight routes, haversine
matrices, jobs that queue the submitted work), with a token check and quota counters in memory.

    python3 stubs/lds/lds_server.py --port 8123 [--provider geocoding=tomtom] [--quota 1000] [--token T] [--job-status failed]
"""
import argparse
import hashlib
import json
import math
import re
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

SPEEDS = {"walk": 1.4, "car": 13.9, "bike": 4.2}  # metres per second
SERVICES = ("geocoding", "isolines", "routing")


def point_of(address):
    """A point derived from the address text."""
    digest = hashlib.sha256(address.strip().lower().encode("utf-8")).digest()
    lon = int.from_bytes(digest[:4], "big") / 2 ** 32 * 360 - 180
    lat = int.from_bytes(digest[4:8], "big") / 2 ** 32 * 160 - 80
    return round(lon, 6), round(lat, 6)


def haversine(a, b):
    lon1, lat1, lon2, lat2 = map(math.radians, (a[0], a[1], b[0], b[1]))
    h = math.sin((lat2 - lat1) / 2) ** 2 + math.cos(lat1) * math.cos(lat2) * math.sin((lon2 - lon1) / 2) ** 2
    return 2 * 6371008.8 * math.asin(math.sqrt(h))


def parse_point(text):
    lon, lat = (float(v) for v in str(text).split(","))
    return [lon, lat]


def parse_waypoints(value):
    if value in (None, ""):
        return []
    if isinstance(value, str):
        try:
            value = json.loads(value)
        except ValueError:
            return [parse_point(p) for p in value.split(";") if p.strip()]
    return [p if isinstance(p, list) else parse_point(p) for p in value]


def isoline(origin, mode, range_value, range_type):
    metres = float(range_value) * (SPEEDS.get(mode, SPEEDS["car"]) if range_type == "time" else 1)
    dlat = metres / 111320.0
    dlon = dlat / max(math.cos(math.radians(origin[1])), 1e-6)
    ring = [[origin[0] + dlon * math.cos(2 * math.pi * i / 16), origin[1] + dlat * math.sin(2 * math.pi * i / 16)]
            for i in range(16)]
    return {"type": "FeatureCollection", "features": [{"type": "Feature", "properties": {"range": range_value},
            "geometry": {"type": "Polygon", "coordinates": [ring + [ring[0]]]}}]}


def route(points, mode):
    distance = sum(haversine(a, b) for a, b in zip(points, points[1:]))
    return ({"type": "LineString", "coordinates": points},
            {"distance": round(distance, 1), "duration": round(distance / SPEEDS.get(mode, SPEEDS["car"]), 1),
             "points": points, "polyline": ";".join("%s,%s" % tuple(p) for p in points)})


def matrix(origins, destinations, mode):
    distances = [[round(haversine(o, d), 1) for d in destinations] for o in origins]
    durations = [[round(v / SPEEDS.get(mode, SPEEDS["car"]), 1) for v in row] for row in distances]
    return {"durations": durations, "distances": distances}


class Lds:
    def __init__(self, providers, quota, token, job_status="success"):
        self.providers, self.quota, self.token, self.job_status = providers, quota, token, job_status
        self.used = {service: 0 for service in SERVICES}
        self.jobs = {}

    def use(self, service, amount):
        self.used[service] += amount

    def geocode(self, address):
        lon, lat = point_of(address)
        return {"value": [{"longitude": lon, "latitude": lat, "formattedAddress": address.strip(), "score": 1.0}]}

    def reverse(self, lon, lat, lang):
        address = "%.5f %.5f Street" % (lat, lon)
        provider = self.providers["geocoding"]
        if provider == "tomtom":
            return {"addresses": [{"address": {"freeformAddress": address}}]}
        if provider == "mapbox":
            return {"features": [{("place_name_" + lang) if lang else "place_name": address}]}
        return [{"formattedAddress": address}]

    def job(self, results):
        job_id = str(uuid.uuid4())
        self.jobs[job_id] = {"polls": 0, "results": results}
        return {"jobId": job_id}

    def status(self, job_id):
        job = self.jobs[job_id]
        job["polls"] += 1
        return {"status": self.job_status if job["polls"] > 1 else "running"}

    def handle(self, method, path, query, body):
        """(status, answer) for a request."""
        if path == "/v3/lds/stats":
            return 200, [{"service": s, "provider": self.providers[s], "monthly_quota": self.quota,
                          "used_quota": self.used[s]} for s in SERVICES]
        if path == "/v3/lds/geocoding/geocode":
            self.use("geocoding", 1)
            return 200, [self.geocode(query["address"])]
        if path == "/v3/lds/geocoding/reverse":
            self.use("geocoding", 1)
            return 200, self.reverse(float(query["lon"]), float(query["lat"]), query.get("lang", ""))
        if path == "/v3/lds/geocoding/batch":
            self.use("geocoding", len(body["addresses"]))
            return 200, [self.geocode(a) for a in body["addresses"]]
        if path == "/v3/lds/isolines":
            self.use("isolines", 1)
            return 200, isoline(parse_point(query["origin"]), query["mode"], query["range"], query["range_type"])
        if path == "/v3/lds/isolines/batch":
            self.use("isolines", len(body["points"]))
            return 200, {"isolines": [{"point": p, "geom": isoline(p, body["mode"], body["range"], body["range_type"])}
                                      for p in body["points"]]}
        if path == "/v3/lds/routing":
            self.use("routing", 1)
            points = [parse_point(query["origin"])] + parse_waypoints(query.get("waypoints")) + [parse_point(query["destination"])]
            geometry, metadata = route(points, query["mode"])
            return 200, {"value": {"route": geometry, "metadata": metadata}}
        if path == "/v3/lds/routing/matrix":
            self.use("routing", len(body["origins"]) * len(body["destinations"]))
            return 200, matrix(body["origins"], body["destinations"], body["mode"])
        submitted = re.fullmatch(r"/v3/lds/(geocoding|routing|routing/matrix)/job", path)
        if submitted and method == "POST":
            kind = submitted.group(1)
            if kind == "geocoding":
                self.use("geocoding", len(body["addresses"]))
                return 200, self.job([self.geocode(a) for a in body["addresses"]])
            if kind == "routing":
                self.use("routing", len(body["routes"]))
                results = []
                for r in body["routes"]:
                    points = [parse_point(r["origin"])] + parse_waypoints(r.get("waypoints")) + [parse_point(r["destination"])]
                    geometry, metadata = route(points, r["mode"])
                    results.append({"value": geometry, "metadata": metadata})
                return 200, self.job(results)
            self.use("routing", len(body["origins"]) * len(body["destinations"]))
            return 200, self.job(matrix(body["origins"], body["destinations"], body["mode"]))
        polled = re.fullmatch(r"/v3/lds/(?:geocoding|routing|routing/matrix)/job/([^/]+)(/download)?", path)
        if polled and polled.group(1) in self.jobs:
            if polled.group(2):
                return 200, self.jobs[polled.group(1)]["results"]
            return 200, self.status(polled.group(1))
        return 404, {"error": "Not found: %s %s" % (method, path)}


def serve(port, lds):
    class Handler(BaseHTTPRequestHandler):
        def answer(self, method):
            url = urlparse(self.path)
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length)) if length else {}
            if self.headers.get("Authorization") != "Bearer " + lds.token:
                status, result = 401, {"error": "Invalid token"}
            else:
                try:
                    status, result = lds.handle(method, url.path, query, body)
                except (KeyError, ValueError, TypeError) as e:
                    status, result = 400, {"error": "Bad request: %r" % (e,)}
            data = json.dumps(result).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            self.answer("GET")

        def do_POST(self):
            self.answer("POST")

        def log_message(self, *args):
            pass

    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("LDS stand-in on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8123)
    parser.add_argument("--provider", action="append", default=[], help="service=provider")
    parser.add_argument("--quota", type=int, default=100000)
    parser.add_argument("--token", default="lds-token")
    parser.add_argument("--job-status", default="success", help="the status jobs end with")
    args = parser.parse_args()
    providers = {service: "here" for service in SERVICES}
    providers.update(p.split("=", 1) for p in args.provider)
    serve(args.port, Lds(providers, args.quota, args.token, args.job_status))
