-- Toolbox functions from SQL, run by the README start command.
SELECT KERNEL_WEIGHT(0.5, 'triangular') AS triangular, KERNEL_WEIGHT(0.0, 'Gaussian') AS gaussian;
SELECT KERNEL_WEIGHT(0.5, 'cosine');
SELECT TILER_SIMPLIFY_TOLERANCE(0, 'meters') AS meters, TILER_SIMPLIFY_TOLERANCE(3, 'degrees') AS degrees;
SELECT hex(H3_TOH3INTPARENT(617700169958293503, 5)) AS parent_of_8928308280fffff;
SELECT CAST(GZIP_DECODE(GZIP_ENCODE(CAST('hello toolbox' AS BINARY))) AS STRING) AS round_trip;
SELECT GEOJSON_CREATE_FEATURE(7, '{"type":"point","coordinates":[1,2]}', '{"name":"a"}') AS feature;
SELECT GEOJSON_CREATE_FEATURECOLLECTION(array(
  GEOJSON_CREATE_FEATURE(1, '{"type":"Point","coordinates":[1,2]}', '{}'),
  GEOJSON_CREATE_FEATURE(2, '{"type":"linestring","coordinates":[[0,0],[1,1]]}', '{"k":1}'))) AS collection;
SELECT JSON_MERGE_ATTRS('{"tilestats":{"layers":[{"layer":"default","num_attributes":[{"attribute":"n"}],"str_attributes":[{"attribute":"s"}]}]}}');
SELECT WKT_TO_ID('POINT (1 2)') AS id1, WKT_TO_ID('POINT (2 1)') AS id2;
SELECT CELLSJSON_TO_PROTOBUF('[{"id":"8a1fb46622dffff","properties":{"n":1.5,"s":"x"}}]', 'h3') AS h3_tile;
SELECT CELLSJSON_TO_PROTOBUF('[{"id":5256684666094862335,"properties":{"n":2}}]', 'quadbin') AS quadbin_tile;
SELECT CELLSJSON_TO_PROTOBUF('[{"id":1,"properties":{}}]', 's2');
SELECT SANITIZE_GEOCODING_ADDRESS_STRING('  12\tMain   St ') AS address;
SELECT sedona_ST_Area(sedona_ST_GeomFromWKT('POLYGON ((0 0, 4 0, 4 2, 0 2, 0 0))')) AS area;
SELECT sedona_ST_AsText(sedona_ST_Union_Aggr(g)) AS union_all FROM (
  SELECT sedona_ST_GeomFromWKT('POLYGON ((0 0, 2 0, 2 2, 0 2, 0 0))') AS g
  UNION ALL SELECT sedona_ST_GeomFromWKT('POLYGON ((1 0, 3 0, 3 2, 1 2, 1 0))'));
