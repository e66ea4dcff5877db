-- Tileset procedures through CALL_CARTO on tables made here (geometries as WKB in geom).
CREATE TABLE spark_catalog.default.places AS
SELECT id, ST_POINT(lon, lat) AS geom, pop, category FROM VALUES
  (1, -3.7038, 40.4168, 3300000D, 'capital'), (2, 2.1734, 41.3851, 1600000D, 'city'),
  (3, -0.3763, 39.4699, 800000D, 'city'), (4, -5.9845, 37.3891, 690000D, 'city'),
  (5, -8.5448, 42.8782, 98000D, 'town') AS t(id, lon, lat, pop, category);
CREATE TABLE spark_catalog.default.shapes AS
SELECT id, ST_GEOMFROMWKT(wkt) AS geom, name, size FROM VALUES
  (1, 'POINT (-3.7 40.4)', 'madrid', 10),
  (2, 'LINESTRING (-3.7 40.4, 2.17 41.38, -0.37 39.47)', 'route', 20),
  (3, 'POLYGON ((-9 36, 3 36, 3 43.5, -9 43.5, -9 36), (-6 38, -2 38, -2 41, -6 41, -6 38))', 'iberia', 30),
  (4, 'MULTIPOLYGON (((-18 27.5, -13.4 27.5, -13.4 29.5, -18 29.5, -18 27.5)))', 'canarias', 40) AS t(id, wkt, name, size);
CREATE TABLE spark_catalog.default.cells AS
SELECT QUADBIN_FROMLONGLAT(lon, lat, 12) AS quadbin, pop, category FROM VALUES
  (-3.7038, 40.4168, 3300D, 'a'), (-3.70, 40.42, 1200D, 'b'), (2.1734, 41.3851, 1600D, 'a'), (-0.3763, 39.4699, 800D, 'c')
  AS t(lon, lat, pop, category);
CREATE TABLE spark_catalog.default.hexes AS
SELECT h3, pop, category FROM VALUES
  ('89390cb1b0bffff', 3300D, 'a'), ('89390cb1b0fffff', 1200D, 'b'), ('89390cb19b3ffff', 700D, 'b'),
  ('89394460e43ffff', 1600D, 'a'), ('8939540ad0bffff', 800D, 'c') AS t(h3, pop, category);

CALL_CARTO p.carto.CREATE_VECTOR_TILESET('spark_catalog.default.shapes', 'spark_catalog.default.shapes_tiles', '{"zoom_min": 0, "zoom_max": 3, "properties": "name; size", "metadata": {"name": "Shapes"}}');
SELECT z, x, y, length(data) AS bytes, length(GZIP_DECODE(data)) AS mvt_bytes FROM spark_catalog.default.shapes_tiles WHERE z >= 0 ORDER BY z, x, y;
SELECT CAST(data AS STRING) AS metadata FROM spark_catalog.default.shapes_tiles WHERE z = -1;
-- Past zoom 13 features are not simplified; include_geoids lists each tile's geoid values
CREATE TABLE spark_catalog.default.zones AS
SELECT ST_GEOMFROMWKT(wkt) AS geom, geoid FROM VALUES
  ('POLYGON ((-3.71 40.41, -3.69 40.41, -3.69 40.42, -3.71 40.42, -3.71 40.41))', 'G1'), ('POINT (-3.7 40.415)', 'G2') AS t(wkt, geoid);
CALL_CARTO p.carto.CREATE_VECTOR_TILESET('spark_catalog.default.zones', 'spark_catalog.default.zones_tiles', '{"zoom_min": 13, "zoom_max": 15, "include_geoids": true}');
SELECT z, x, y, geoids FROM spark_catalog.default.zones_tiles WHERE z >= 0 ORDER BY z, x, y;

CALL_CARTO p.carto.CREATE_POINT_AGG_TILESET('spark_catalog.default.places', 'spark_catalog.default.places_tiles', '{"zoom_min": 0, "zoom_max": 2, "aggregation_resolution": 4, "properties": "SUM(pop) AS pop; COUNT(*) AS n; MAX(category) AS category"}');
SELECT z, x, y, length(GZIP_DECODE(data)) AS mvt_bytes FROM spark_catalog.default.places_tiles WHERE z >= 0 ORDER BY z, x, y;
SELECT CAST(data AS STRING) AS metadata FROM spark_catalog.default.places_tiles WHERE z = -1;
CALL_CARTO p.carto.CREATE_POINT_AGG_TILESET('SELECT * FROM spark_catalog.default.places WHERE pop > 500000', 'spark_catalog.default.places_any', '{"zoom_min": 1, "zoom_max": 1, "aggregation_placement": "features-any", "properties": "SUM(pop) AS pop"}');
CALL_CARTO p.carto.CREATE_POINT_AGG_TILESET('spark_catalog.default.places', 'spark_catalog.default.places_any', '{"if_exists": "replace", "zoom_min": 1, "zoom_max": 1, "aggregation_placement": "features-centroid", "properties": "SUM(pop) AS pop"}');
SELECT z, x, y, length(GZIP_DECODE(data)) AS mvt_bytes FROM spark_catalog.default.places_any WHERE z >= 0 ORDER BY z, x, y;

CALL_CARTO p.carto.CREATE_QUADBIN_AGG_TILESET('spark_catalog.default.cells', 'spark_catalog.default.cells_tiles', '{"quadbin_resolution": 12, "resolution_min": 0, "resolution_max": 4, "aggregation_resolution": 6, "properties": "SUM(pop) AS pop; MAX(category) AS category"}');
SELECT tile, data FROM spark_catalog.default.cells_tiles WHERE tile IS NOT NULL ORDER BY tile LIMIT 4;
SELECT data AS metadata FROM spark_catalog.default.cells_tiles WHERE tile IS NULL;

CALL_CARTO p.carto.CREATE_H3_AGG_TILESET('spark_catalog.default.hexes', 'spark_catalog.default.hexes_tiles', '{"h3_resolution": 9, "resolution_min": 0, "resolution_max": 4, "aggregation_resolution": 4, "properties": "SUM(pop) AS pop; MAX(category) AS category"}');
SELECT hex(tile) AS tile, data FROM spark_catalog.default.hexes_tiles WHERE tile IS NOT NULL ORDER BY tile LIMIT 4;
SELECT data AS metadata FROM spark_catalog.default.hexes_tiles WHERE tile IS NULL;

-- Option checks
CALL_CARTO p.carto.CREATE_VECTOR_TILESET('spark_catalog.default.shapes', 'spark_catalog.default.bad', '{"zoom_maximum": 3}');
CALL_CARTO p.carto.CREATE_VECTOR_TILESET('spark_catalog.default.shapes', 'spark_catalog.default.bad', '{"zoom_min": 4, "zoom_max": 3}');
CALL_CARTO p.carto.CREATE_VECTOR_TILESET('spark_catalog.default.shapes', 'default.bad', '{}');
CALL_CARTO p.carto.CREATE_H3_AGG_TILESET('spark_catalog.default.hexes', 'spark_catalog.default.bad', '{}');
CALL_CARTO p.carto.CREATE_QUADBIN_AGG_TILESET('spark_catalog.default.cells', 'spark_catalog.default.bad', '{"resolution_max": 4}');

-- The same procedure through the at_stored_procedure data source
CREATE TEMPORARY VIEW through_source USING at_stored_procedure
OPTIONS (path 'examples/tilesets.sql', sql 'CALL_CARTO p.carto.CREATE_QUADBIN_AGG_TILESET(\'spark_catalog.default.cells\', \'spark_catalog.default.cells_source\', \'{"quadbin_resolution": 12, "resolution_min": 0, "resolution_max": 2, "aggregation_resolution": 4}\');');
SELECT * FROM through_source;
SELECT count(*) AS rows FROM spark_catalog.default.cells_source;
SHOW TABLES IN spark_catalog.default;
