-- Data bundle "MonGourmet 2024": Genusstouren with their own Content.sqlite (see make-server.sh).
INSERT INTO ZNLGEOLOCATION (Z_PK, ZLATITUDE, ZLONGITUDE) VALUES
	(101, 48.9340, 11.7890), (102, 47.8890, 12.5380), (103, 49.0330, 12.2070), (104, 47.6770, 12.4700);
INSERT INTO ZNLSUBJECT (Z_PK, ZPK, ZCONTENTPACK, ZLOCATION, ZTHUMBNAILTEXT, ZSUBJECTNAME, ZADDITIONALTEXT,
		ZDETAILTEXT, ZDOUBLE_0, ZINTEGER_1, ZINTEGER_2, ZINTEGER_3, ZDICT, ZALPHA_0) VALUES
	(1, 501, 1, 101, 'mg01.png', 'Brauereienrunde bei Essing', 'Drei Brauereigasthöfe an einem Tag', 28, 2.5, 1, 7, 220, 'Bier Brauerei Gasthof Holzbrücke', NULL),
	(2, 502, 2, 102, 'mg02.png', 'Fischerrunde am Chiemsee', 'Räucherfisch und Seeblick am Ostufer', 20, 1.6, 0, 15, 40, 'Fisch Renke Räucherei', NULL),
	(3, 503, 3, 103, 'mg03.png', 'Donaustauf und die Klosterküche', 'Zur Walhalla und ins Klosterstüberl', 18, 1.5, 0, 7, 150, 'Walhalla Kloster Küche', NULL),
	(4, 504, 2, 104, 'mg04.png', 'Käsealmen um Reit im Winkl', 'Bergkäse direkt von der Alm', 26, 2.8, 2, 2, 690, 'Käse Alm Sennerei', NULL);
INSERT INTO Z_3SUBJECTS VALUES (1, 1), (1, 2), (2, 3), (1, 4), (3, 2);
INSERT INTO ZNLATTRIBUTE (ZSUBJECT, ZATTNAME, ZVALUE) VALUES
	(1, 'essenUndTrinken', 'Brauereigasthöfe in Essing, Riedenburg und Kelheim'),
	(2, 'essenUndTrinken', 'Fischerei am Ostufer, Räucherrenke frisch aus dem Ofen'),
	(3, 'essenUndTrinken', 'Klosterstüberl mit regionaler Küche'),
	(4, 'essenUndTrinken', 'Almen mit eigener Sennerei, Brotzeit mit Bergkäse'),
	(1, 'wegbeschreibung', 'Von Essing über die Holzbrücke nach Riedenburg und am Kanal zurück über Kelheim.'),
	(2, 'wegbeschreibung', 'Von Chieming zu den Fischern am Ostufer und auf Feldwegen zurück.'),
	(3, 'wegbeschreibung', 'Von Donaustauf hinauf zur Walhalla und weiter zum Kloster.'),
	(4, 'wegbeschreibung', 'Von Reit im Winkl zu drei Almen rund um den Ort, teils steil.');
