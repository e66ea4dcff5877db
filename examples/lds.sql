-- LDS functions and procedures against three LDS API stand-ins, started first with:
--   /usr/bin/python3 stubs/lds/lds_server.py --port 8123 &
--   /usr/bin/python3 stubs/lds/lds_server.py --port 8124 --provider geocoding=tomtom --provider routing=tomtom &
--   /usr/bin/python3 stubs/lds/lds_server.py --port 8125 --quota 2 --provider geocoding=mapbox &
-- 8123 answers for the sync code paths, 8124 (tomtom) for the async ones.
SELECT GET_LDS_QUOTA_INFO('http://127.0.0.1:8123', 'lds-token') AS quota;
SELECT ST_ASWKT(GEOCODE('http://127.0.0.1:8123', 'lds-token', 'Gran Via 1, Madrid', 'ES', '')) AS madrid,
  ST_ASWKT(GEOCODE('http://127.0.0.1:8123', 'lds-token', 'Rambla 2, Barcelona', '', '{"language": "es"}')) AS barcelona;
SELECT GEOCODE_REVERSE('http://127.0.0.1:8123', 'lds-token', ST_POINT(-3.7038, 40.4168), '', '') AS madrid,
  GEOCODE_REVERSE('http://127.0.0.1:8123', 'lds-token', ST_POINT(2.1734, 41.3851), 'es', '{}') AS barcelona;
SELECT ST_ASWKT(ISOLINE('http://127.0.0.1:8123', 'lds-token', ST_POINT(-3.7038, 40.4168), 'car', 300, 'time', '')) AS five_minutes,
  ST_AREA(ISOLINE('http://127.0.0.1:8123', 'lds-token', ST_POINT(2.1734, 41.3851), 'walk', 1000, 'distance', '{}')) AS one_km_area;
SELECT GET_LDS_QUOTA_INFO('not a url', 'lds-token');
SELECT GET_LDS_QUOTA_INFO('http://127.0.0.1:8123', '');

CREATE TABLE spark_catalog.default.addresses AS SELECT * FROM VALUES
  (1, 'Gran Via 1, Madrid'), (2, 'Rambla 2, Barcelona'), (3, 'Calle Colon 3, Valencia'), (4, CAST(NULL AS STRING)) AS t(id, address);
CALL_CARTO p.carto.GEOCODE_TABLE('http://127.0.0.1:8123', 'lds-token', 'spark_catalog.default.addresses', 'address', '', 'ES', '');
SELECT id, address, ST_ASWKT(geom) AS geom, carto_geocode_metadata FROM spark_catalog.default.addresses ORDER BY id;
CALL_CARTO p.carto.GEOCODE_TABLE('http://127.0.0.1:8123', 'lds-token', 'spark_catalog.default.addresses', 'address', '', '', '{"carto_force_geocode": true, "carto_batch_size": 2}');

CREATE TABLE spark_catalog.default.spots AS SELECT id, ST_POINT(lon, lat) AS geom FROM VALUES
  (1, -3.7038, 40.4168), (2, 2.1734, 41.3851), (3, -0.3763, 39.4699) AS t(id, lon, lat);
CALL_CARTO p.carto.GEOCODE_REVERSE_TABLE('http://127.0.0.1:8123', 'lds-token', 'spark_catalog.default.spots', 'geom', 'address', '', '');
SELECT id, address FROM spark_catalog.default.spots ORDER BY id;

CALL_CARTO p.carto.CREATE_ISOLINES('http://127.0.0.1:8123', 'lds-token', 'spark_catalog.default.spots', 'spark_catalog.default.spots_iso', 'geom', 'car', 300, 'time', '');
SELECT * EXCEPT (geom), ST_AREA(geom) AS area FROM spark_catalog.default.spots_iso ORDER BY id;
CALL_CARTO p.carto.CREATE_ISOLINES('http://127.0.0.1:8123', 'lds-token', 'SELECT * FROM spark_catalog.default.spots WHERE id < 3', 'spark_catalog.default.spots_iso2', 'geom', 'walk', 500, 'distance', '{"carto_keep_orig_geom": true}');
SELECT id, ST_ASWKT(orig_geom) AS orig, ST_AREA(geom) AS area FROM spark_catalog.default.spots_iso2 ORDER BY id;

CALL_CARTO p.carto.CREATE_ROUTES('http://127.0.0.1:8123', 'lds-token', 'SELECT id, ST_POINT(-3.7038, 40.4168) AS origin, geom AS destination, IF(id = 3, \'-1.13,37.99\', NULL) AS waypoints FROM spark_catalog.default.spots', 'spark_catalog.default.routes', 'route', 'car', '');
SELECT id, ST_ASWKT(route) AS route, carto_routing_metadata FROM spark_catalog.default.routes ORDER BY id;

CALL_CARTO p.carto.CREATE_ROUTING_MATRIX('http://127.0.0.1:8123', 'lds-token', 'spark_catalog.default.spots', 'geom', 'spark_catalog.default.spots', 'geom', 'spark_catalog.default.matrix', 'car', '');
SELECT ST_ASWKT(origin_geom) AS origin, ST_ASWKT(destination_geom) AS destination, route_distance, route_duration, carto_routing_matrix_metadata FROM spark_catalog.default.matrix ORDER BY 1, 2;

CALL_CARTO p.carto.GEOCODE_TABLE('http://127.0.0.1:8123', 'lds-token', 'spark_catalog.default.addresses', 'address', '', '', '{"carto_force_geocode": true, "carto_batch_size": 3000, "carto_provider_rate": 2000}');
CALL_CARTO p.carto.GEOCODE_TABLE('http://127.0.0.1:8125', 'lds-token', 'spark_catalog.default.addresses', 'address', '', '', '{"carto_force_geocode": true}');

-- Async (tomtom) paths
CREATE TABLE spark_catalog.default.addresses2 AS SELECT * FROM VALUES
  (1, 'Gran Via 1, Madrid'), (2, 'Rambla 2, Barcelona'), (3, 'Calle Colon 3, Valencia'), (4, 'Gran Via 1, Madrid') AS t(id, address);
CALL_CARTO p.carto.GEOCODE_TABLE('http://127.0.0.1:8124', 'lds-token', 'spark_catalog.default.addresses2', 'address', 'location', '', '{"carto_batch_size": 2}');
SELECT id, address, ST_ASWKT(location) AS location, carto_geocode_metadata FROM spark_catalog.default.addresses2 ORDER BY id;
SELECT GEOCODE_REVERSE('http://127.0.0.1:8124', 'lds-token', ST_POINT(-3.7038, 40.4168), '', '') AS tomtom_shape,
  GEOCODE_REVERSE('http://127.0.0.1:8125', 'lds-token', ST_POINT(2.1734, 41.3851), 'es', '{}') AS mapbox_shape;
CALL_CARTO p.carto.CREATE_ROUTES('http://127.0.0.1:8124', 'lds-token', 'SELECT id, ST_POINT(-3.7038, 40.4168) AS origin, geom AS destination, IF(id = 3, \'-1.13,37.99\', NULL) AS waypoints FROM spark_catalog.default.spots', 'spark_catalog.default.routes2', 'route', 'car', '{"carto_batch_size": 2}');
SELECT id, ST_ASWKT(route) AS route, carto_routing_metadata FROM spark_catalog.default.routes2 ORDER BY id;
CALL_CARTO p.carto.CREATE_ROUTING_MATRIX('http://127.0.0.1:8124', 'lds-token', 'spark_catalog.default.spots', 'geom', 'spark_catalog.default.spots', 'geom', 'spark_catalog.default.matrix2', 'car', '{"carto_origins_batch_size": 2, "carto_destinations_batch_size": 2}');
SELECT ST_ASWKT(origin_geom) AS origin, ST_ASWKT(destination_geom) AS destination, route_distance, route_duration FROM spark_catalog.default.matrix2 ORDER BY 1, 2;
SHOW TABLES IN spark_catalog.default;
SELECT GET_LDS_QUOTA_INFO('http://127.0.0.1:8123', 'lds-token') AS quota;
