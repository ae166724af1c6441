-- The area tree that Wellenia copies from assets on first start (app/storage/AreasDatabase):
-- provinces (level 1, parent 0), their cities (2) and districts (3), by their administrative
-- codes. Make the asset with:
--   rm -f src/main/assets/areas_v1.db && sqlite3 src/main/assets/areas_v1.db < build/areas.sql
PRAGMA user_version = 107;
CREATE TABLE areas (_id INTEGER PRIMARY KEY, date_created NUMERIC, date_modified NUMERIC, id INTEGER, parentId INTEGER, level INTEGER, name TEXT);
INSERT INTO areas (id, parentId, level, name) VALUES
 (110000, 0, 1, '北京市'),
 (110100, 110000, 2, '北京市'),
 (110101, 110100, 3, '东城区'), (110102, 110100, 3, '西城区'), (110105, 110100, 3, '朝阳区'), (110108, 110100, 3, '海淀区'),
 (310000, 0, 1, '上海市'),
 (310100, 310000, 2, '上海市'),
 (310101, 310100, 3, '黄浦区'), (310104, 310100, 3, '徐汇区'), (310115, 310100, 3, '浦东新区'),
 (330000, 0, 1, '浙江省'),
 (330100, 330000, 2, '杭州市'),
 (330102, 330100, 3, '上城区'), (330106, 330100, 3, '西湖区'), (330108, 330100, 3, '滨江区'),
 (330200, 330000, 2, '宁波市'),
 (330203, 330200, 3, '海曙区'), (330205, 330200, 3, '江北区'), (330212, 330200, 3, '鄞州区'),
 (440000, 0, 1, '广东省'),
 (440100, 440000, 2, '广州市'),
 (440104, 440100, 3, '越秀区'), (440105, 440100, 3, '海珠区'), (440106, 440100, 3, '天河区'),
 (440300, 440000, 2, '深圳市'),
 (440303, 440300, 3, '罗湖区'), (440304, 440300, 3, '福田区'), (440305, 440300, 3, '南山区'),
 (441900, 440000, 2, '东莞市'),
 (510000, 0, 1, '四川省'),
 (510100, 510000, 2, '成都市'),
 (510104, 510100, 3, '锦江区'), (510105, 510100, 3, '青羊区'), (510107, 510100, 3, '武侯区');
