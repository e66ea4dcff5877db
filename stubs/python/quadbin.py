"""Stand-in for the Python package `quadbin` (not reachable here): the functions the toolbox's
quadbin classes call, on the public quadbin cell encoding. A cell is a 64-bit index: bit 62 set,
mode 1 at bits 59-62, the resolution in bits 52-56, then the Web-Mercator tile's x/y bits
interleaved (x even, y odd) from bit 51 down, and the unused trailing bits set."""
import json
import math

MAX_RESOLUTION = 26
HEADER = 0x4000000000000000
MODE = 1 << 59
FOOTER = 0xFFFFFFFFFFFFF  # the 52 index bits
MAX_LATITUDE = 85.05112877980659


def _check_resolution(resolution):
    if not 0 <= resolution <= MAX_RESOLUTION:
        raise ValueError("Resolution must be between 0 and %d: %s" % (MAX_RESOLUTION, resolution))


def tile_to_cell(tile):
    x, y, z = tile
    _check_resolution(z)
    if not (0 <= x < 1 << z and 0 <= y < 1 << z):
        raise ValueError("Tile out of range: %s" % (tile,))
    index = 0
    for i in range(z):
        index |= ((x >> i) & 1) << (2 * i) | ((y >> i) & 1) << (2 * i + 1)
    return HEADER | MODE | (z << 52) | (index << (52 - 2 * z)) | (FOOTER >> (2 * z))


def cell_to_tile(cell):
    z = get_resolution(cell)
    index = (cell & FOOTER) >> (52 - 2 * z)
    x = y = 0
    for i in range(z):
        x |= ((index >> (2 * i)) & 1) << i
        y |= ((index >> (2 * i + 1)) & 1) << i
    return x, y, z


def get_resolution(cell):
    return (cell >> 52) & 0x1F


def is_valid_cell(cell):
    if not isinstance(cell, int) or cell < 0 or cell >> 57 != (HEADER | MODE) >> 57:
        return False
    z = get_resolution(cell)
    unused = FOOTER >> (2 * z)
    return z <= MAX_RESOLUTION and cell & unused == unused


def point_to_cell(longitude, latitude, resolution):
    _check_resolution(resolution)
    n = 1 << resolution
    latitude = max(-MAX_LATITUDE, min(MAX_LATITUDE, latitude))
    x = math.floor((longitude + 180.0) / 360.0 * n)
    sin = math.sin(math.radians(latitude))
    y = math.floor((0.5 - math.log((1 + sin) / (1 - sin)) / (4 * math.pi)) * n)
    return tile_to_cell((min(max(x, 0), n - 1), min(max(y, 0), n - 1), resolution))


def _longitude(x, z):
    return x / (1 << z) * 360.0 - 180.0


def _latitude(y, z):
    return math.degrees(math.atan(math.sinh(math.pi * (1 - 2.0 * y / (1 << z)))))


def cell_to_bounding_box(cell):
    """[west, south, east, north] in degrees."""
    x, y, z = cell_to_tile(cell)
    return [_longitude(x, z), _latitude(y + 1, z), _longitude(x + 1, z), _latitude(y, z)]


def cell_to_boundary(cell, geojson=False):
    west, south, east, north = cell_to_bounding_box(cell)
    polygon = {"type": "Polygon", "coordinates": [
        [[west, north], [west, south], [east, south], [east, north], [west, north]]]}
    return json.dumps(polygon) if geojson else polygon


def cell_to_point(cell, geojson=False):
    x, y, z = cell_to_tile(cell)
    point = {"type": "Point", "coordinates": [_longitude(x + 0.5, z), _latitude(y + 0.5, z)]}
    return json.dumps(point) if geojson else point


def cell_to_parent(cell, resolution):
    x, y, z = cell_to_tile(cell)
    if not 0 <= resolution <= z:
        raise ValueError("Parent resolution must be between 0 and %d: %s" % (z, resolution))
    return tile_to_cell((x >> (z - resolution), y >> (z - resolution), resolution))


def cell_to_children(cell, resolution):
    x, y, z = cell_to_tile(cell)
    _check_resolution(resolution)
    if resolution < z:
        raise ValueError("Children resolution must be at least %d: %s" % (z, resolution))
    d = resolution - z
    return sorted(tile_to_cell(((x << d) + i, (y << d) + j, resolution))
                  for i in range(1 << d) for j in range(1 << d))


def cell_sibling(cell, direction):
    """The neighbouring cell up (north), down, left (west) or right; None past the world's edge."""
    x, y, z = cell_to_tile(cell)
    dx, dy = {"up": (0, -1), "down": (0, 1), "left": (-1, 0), "right": (1, 0)}[direction]
    if not (0 <= x + dx < 1 << z and 0 <= y + dy < 1 << z):
        return None
    return tile_to_cell((x + dx, y + dy, z))


def k_ring(origin, k):
    """The cells within k tiles of the origin (Chebyshev distance), inside the world."""
    x, y, z = cell_to_tile(origin)
    n = 1 << z
    return sorted(tile_to_cell((i, j, z))
                  for i in range(max(x - k, 0), min(x + k, n - 1) + 1)
                  for j in range(max(y - k, 0), min(y + k, n - 1) + 1))


def cell_distance(origin, destination):
    """The k-ring distance in tiles between two cells of one resolution."""
    x1, y1, z1 = cell_to_tile(origin)
    x2, y2, z2 = cell_to_tile(destination)
    if z1 != z2:
        raise ValueError("Cells of different resolutions: %d and %d" % (z1, z2))
    return max(abs(x1 - x2), abs(y1 - y2))


def geometry_to_cells(wkt, resolution):
    """The cells of the resolution that intersect the geometry (WKT, longitude/latitude)."""
    from shapely import wkt as shapely_wkt
    from shapely.geometry import box
    geometry = shapely_wkt.loads(wkt)
    if geometry.is_empty:
        return []
    west, south, east, north = geometry.bounds
    x0, y0, _ = cell_to_tile(point_to_cell(west, north, resolution))
    x1, y1, _ = cell_to_tile(point_to_cell(east, south, resolution))
    cells = []
    for x in range(x0, x1 + 1):
        for y in range(y0, y1 + 1):
            cell = tile_to_cell((x, y, resolution))
            tile = box(*cell_to_bounding_box(cell))
            if geometry.intersects(tile) and (geometry.geom_type.endswith("Point") or not geometry.touches(tile)):
                cells.append(cell)
    return sorted(cells)
