-- GEOJSON_TO_MVT: a point, a line and a polygon with a hole, in tile z4/x8/y7, and an empty tile.
CREATE OR REPLACE TEMP VIEW collection AS SELECT GEOJSON_CREATE_FEATURECOLLECTION(array(
  GEOJSON_CREATE_FEATURE(1, '{"type":"point","coordinates":[10,10]}', '{"name":"p","rank":1}'),
  GEOJSON_CREATE_FEATURE(2, '{"type":"linestring","coordinates":[[5,5],[15,12]]}', '{"name":"l","length":2.5}'),
  GEOJSON_CREATE_FEATURE(3, '{"type":"polygon","coordinates":[[[2,2],[12,2],[12,12],[2,12],[2,2]],[[4,4],[6,4],[6,6],[4,6],[4,4]]]}', '{"name":"a","rank":-3}')
)) AS fc;
SELECT hex(GEOJSON_TO_MVT(4, 8, 7, fc, 64, 4096)) AS tile_4_8_7, length(GEOJSON_TO_MVT(4, 0, 0, fc, 64, 4096)) AS empty_tile FROM collection;
SELECT GEOJSON_TO_MVT(4, 8, 7, '{"type": "FeatureCollection", "features": [', 64, 4096);
