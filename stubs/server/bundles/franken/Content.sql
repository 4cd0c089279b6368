-- Data bundle "Frankentouren": its own Content.sqlite (schema.sql, this file, derive.sql; see make-server.sh).
INSERT INTO ZNLGEOLOCATION (Z_PK, ZLATITUDE, ZLONGITUDE) VALUES
	(101, 49.1150, 10.7540), (102, 49.0300, 10.9720), (103, 49.1050, 10.9000), (104, 48.7180, 10.7770), (105, 47.8890, 12.5380);
INSERT INTO ZNLSUBJECT (Z_PK, ZPK, ZCONTENTPACK, ZLOCATION, ZTHUMBNAILTEXT, ZSUBJECTNAME, ZADDITIONALTEXT,
		ZDETAILTEXT, ZDOUBLE_0, ZINTEGER_1, ZINTEGER_2, ZINTEGER_3, ZDICT, ZALPHA_0) VALUES
	(1, 401, 1, 101, 'fra01.png', 'Altmühlsee-Runde', 'Rundtour um den See mit der Vogelinsel', 24, 1.8, 0, 7, 40, 'Gunzenhausen Vogelinsel Seenland', NULL),
	(2, 402, 1, 102, 'fra02.png', 'Weißenburger Römerrunde', 'Zu Kastell und Thermen der Römer', 30, 2.6, 1, 7, 310, 'Römer Kastell Thermen Limes', NULL),
	(3, 403, 1, 103, 'fra03.png', 'Brombachsee-Tour', 'Große Runde durch das Seenland', 42, 3.5, 1, 6, 280, 'Seenland Ramsberg Strand', NULL),
	(4, 404, 3, 104, 'fra04.png', 'Donauwörth – Marxheim', 'Zur Lechmündung und weiter nach Osten', 22, 1.6, 0, 7, 30, 'Lech Mündung Auwald', NULL),
	(5, 405, 2, 105, 'fra05.png', 'Chieming – Seebruck', 'Am Ostufer des Chiemsees', 14, 1.1, 0, 15, 20, 'Ostufer Strandbad', NULL);
INSERT INTO Z_3SUBJECTS VALUES (1, 1), (1, 2), (1, 3), (2, 4), (2, 5), (3, 1), (3, 5);
INSERT INTO ZNLATTRIBUTE (ZSUBJECT, ZATTNAME, ZVALUE) VALUES
	(1, 'wegbeschreibung', 'Von Gunzenhausen am Nordufer zur Vogelinsel und über Muhr am See zurück.'),
	(2, 'wegbeschreibung', 'Von der Altstadt zum Römerkastell Biriciana, weiter zu den Thermen und über Dettenheim zurück.'),
	(3, 'wegbeschreibung', 'Von Ramsberg einmal um den Großen Brombachsee und den Igelsbachsee.'),
	(4, 'wegbeschreibung', 'Von Donauwörth am Damm zur Lechmündung und weiter bis Marxheim.'),
	(5, 'wegbeschreibung', 'Von Chieming auf dem Uferweg nach Norden bis zur Brücke in Seebruck.');
