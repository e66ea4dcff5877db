"""Stand-in for the Python package `geojson2vt` (not reachable here); see geojson2vt.py."""
