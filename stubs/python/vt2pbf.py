"""Stand-in for the Python package `vt2pbf` (not reachable here): `vt2pbf(tile)` encodes a tile of
geojson2vt as a Mapbox Vector Tile (version 2) with one layer named `default`."""
import json
import struct


def _varint(n):
    n &= 0xFFFFFFFFFFFFFFFF
    out = bytearray()
    while n > 0x7F:
        out.append(n & 0x7F | 0x80)
        n >>= 7
    out.append(n)
    return bytes(out)


def _key(field, wire):
    return _varint(field << 3 | wire)


def _bytes(field, data):
    return _key(field, 2) + _varint(len(data)) + data


def _packed(field, values):
    return _bytes(field, b"".join(_varint(v) for v in values))


def _zigzag(n):
    return (n << 1) ^ (n >> 63)


def _command(command, count):
    return command & 0x7 | count << 3


def _geometry(kind, geometry):
    """MoveTo/LineTo/ClosePath commands with zig-zag encoded deltas."""
    out, cursor = [], [0, 0]

    def move(points):
        for p in points:
            out.extend([_zigzag(p[0] - cursor[0]), _zigzag(p[1] - cursor[1])])
            cursor[:] = p

    if kind == 1:
        out.append(_command(1, len(geometry)))
        move(geometry)
        return out
    for line in geometry:
        points = line[:-1] if kind == 3 and line[0] == line[-1] else line
        out.append(_command(1, 1))
        move(points[:1])
        out.append(_command(2, len(points) - 1))
        move(points[1:])
        if kind == 3:
            out.append(_command(7, 1))
    return out


def _value(v):
    if isinstance(v, bool):
        return _key(7, 0) + _varint(int(v))
    if isinstance(v, int):
        return _key(5, 0) + _varint(v) if v >= 0 else _key(6, 0) + _varint(_zigzag(v))
    if isinstance(v, float):
        return _key(3, 1) + struct.pack("<d", v)
    return _bytes(1, (v if isinstance(v, str) else json.dumps(v)).encode("utf-8"))


def vt2pbf(tile, layer_name="default"):
    keys, values, features = [], [], b""
    for feature in tile["features"]:
        tags = []
        for k, v in feature.get("tags", {}).items():
            if v is None:
                continue
            encoded = _value(v)
            if k not in keys:
                keys.append(k)
            if encoded not in values:
                values.append(encoded)
            tags += [keys.index(k), values.index(encoded)]
        body = b""
        if "id" in feature:
            body += _key(1, 0) + _varint(int(feature["id"]))
        body += _packed(2, tags) + _key(3, 0) + _varint(feature["type"])
        body += _packed(4, _geometry(feature["type"], feature["geometry"]))
        features += _bytes(2, body)
    layer = _key(15, 0) + _varint(2) + _bytes(1, layer_name.encode("utf-8")) + features
    layer += b"".join(_bytes(3, k.encode("utf-8")) for k in keys)
    layer += b"".join(_bytes(4, v) for v in values)
    layer += _key(5, 0) + _varint(tile.get("extent", 4096))
    return _bytes(3, layer)
