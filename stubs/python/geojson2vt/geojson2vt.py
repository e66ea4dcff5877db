"""Stand-in for `geojson2vt.geojson2vt` (not reachable here): `geojson2vt(data, options)` and
`.get_tile(z, x, y)`, the calls GeoJSON_To_MVT makes. Features are projected to Web-Mercator,
clipped to the tile plus its buffer with shapely and given in tile coordinates of the extent."""
import math

from shapely.geometry import box, mapping, shape
from shapely.ops import transform

TYPES = {"Point": 1, "MultiPoint": 1, "LineString": 2, "MultiLineString": 2, "Polygon": 3, "MultiPolygon": 3}


def _project(lon, lat, *_):
    sin = math.sin(math.radians(max(-85.05112877980659, min(85.05112877980659, lat))))
    return lon / 360.0 + 0.5, 0.5 - math.log((1 + sin) / (1 - sin)) / (4 * math.pi)


def _features(data):
    kind = data.get("type")
    if kind == "FeatureCollection":
        return [f for feature in data["features"] for f in _features(feature)]
    if kind == "Feature":
        return [data] if data.get("geometry") else []
    return [{"type": "Feature", "geometry": data, "properties": {}}]


def _parts(geometry):
    """The single geometries of a clipped geometry."""
    return list(geometry.geoms) if hasattr(geometry, "geoms") else [geometry]


def _ring(coordinates, exterior):
    """A closed ring of distinct consecutive points, exteriors with positive area (y down)."""
    ring = [p for i, p in enumerate(coordinates) if i == 0 or p != coordinates[i - 1]]
    if len(ring) < 4:
        return None
    area = sum(a[0] * b[1] - b[0] * a[1] for a, b in zip(ring, ring[1:]))
    return ring if (area > 0) == exterior else ring[::-1]


class GeoJsonVt:
    def __init__(self, data, options):
        self.options = dict({"maxZoom": 14, "tolerance": 3, "extent": 4096, "buffer": 64, "promoteId": None}, **options)
        self.features = []
        for feature in _features(data):
            properties = feature.get("properties") or {}
            geometry = shape(feature["geometry"])
            if geometry.is_empty or geometry.geom_type not in TYPES:
                continue
            promote = self.options["promoteId"]
            fid = properties.get(promote) if promote and promote in properties else feature.get("id")
            self.features.append((fid, transform(_project, geometry), properties))

    def get_tile(self, z, x, y):
        """The tile's dict (features in tile coordinates, source), or None when it holds none."""
        if z < 0 or z > 24 or z > self.options["maxZoom"]:
            return None
        n = 1 << z
        x = ((x % n) + n) % n
        extent = self.options["extent"]
        pad = self.options["buffer"] / extent
        clip = box((x - pad) / n, (y - pad) / n, (x + 1 + pad) / n, (y + 1 + pad) / n)
        tolerance = self.options["tolerance"] / (extent * n)
        features, source = [], []
        for fid, geometry, properties in self.features:
            kind = TYPES[geometry.geom_type]
            clipped = geometry.intersection(clip)
            if tolerance > 0:
                clipped = clipped.simplify(tolerance)
            tiled = transform(lambda u, v, *_: (round((u * n - x) * extent), round((v * n - y) * extent)), clipped)
            parts = [p for p in _parts(tiled) if not p.is_empty and TYPES.get(p.geom_type) == kind]
            if kind == 1:
                geometry_out = [[int(p.x), int(p.y)] for p in parts]
            elif kind == 2:
                geometry_out = [[[int(a), int(b)] for a, b in p.coords] for p in parts]
                geometry_out = [line for line in geometry_out if len(line) > 1]
            else:
                geometry_out = []
                for polygon in parts:
                    rings = [_ring([[int(a), int(b)] for a, b in polygon.exterior.coords], True)]
                    if rings[0] is None:
                        continue
                    rings += [_ring([[int(a), int(b)] for a, b in hole.coords], False) for hole in polygon.interiors]
                    geometry_out += [r for r in rings if r is not None]
            if not geometry_out:
                continue
            feature = {"geometry": geometry_out, "type": kind, "tags": properties}
            if fid is not None:
                feature["id"] = fid
            features.append(feature)
            source.append(dict(feature, geometry=mapping(clipped)))
        if not features:
            return None
        return {"features": features, "source": source, "z": z, "x": x, "y": y, "extent": extent}


def geojson2vt(data, options):
    return GeoJsonVt(data, options)
