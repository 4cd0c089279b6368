#!/bin/sh
# Builds <target>/server (target dir as $1), the folder the localhost file server serves in place of
# the publisher's web server: a copy of stubs/server in which each bundles/<name>/ folder becomes
# bundles/<name>.zip with its Content.sql built into Content.sqlite (schema and derived rows from
# src/main/db), plus maptiles/<pack>.tiles.zip with offline tiles around each pack's tours.
set -e
mkdir -p "$1"
T=$(cd "$1" && pwd)/server
cd "$(dirname "$0")/.."
rm -rf "$T"
cp -R stubs/server "$T"
python3 - "$T" <<'PY'
import math, os, re, shutil, sqlite3, struct, subprocess, sys, zipfile, zlib
T = sys.argv[1]
db = 'src/main/db/'

def build(path, content):
	sql = b''.join(open(f, 'rb').read() for f in (db + 'schema.sql', content, db + 'derive.sql'))
	subprocess.run(['sqlite3', '-bail', path], input=sql, check=True)

def write_zip(path, entries):
	# entries: (name, bytes or None for a folder); fixed dates keep the zip the same on every build
	with zipfile.ZipFile(path, 'w', zipfile.ZIP_DEFLATED) as z:
		for name, data in sorted(entries):
			info = zipfile.ZipInfo(name, (2024, 1, 1, 0, 0, 0))
			info.external_attr = (0o40755 << 16 | 0x10) if data is None else 0o644 << 16
			info.compress_type = zipfile.ZIP_DEFLATED
			z.writestr(info, b'' if data is None else data)

def png(rgba):
	def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
	raw = (b'\0' + bytes(rgba) * 256) * 256
	return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 256, 256, 8, 6, 0, 0, 0))
		+ chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

bundles = os.path.join(T, 'bundles')
for name in sorted(os.listdir(bundles)):
	src = os.path.join(bundles, name)
	build(os.path.join(src, 'Content.sqlite'), os.path.join(src, 'Content.sql'))
	os.remove(os.path.join(src, 'Content.sql'))
	entries = []
	for root, dirs, files in os.walk(src):
		entries += [(os.path.relpath(os.path.join(root, f), src), open(os.path.join(root, f), 'rb').read()) for f in files]
	write_zip(src + '.zip', entries)
	shutil.rmtree(src)

# Tiles as OfflineTileProvider reads them (<zoom>/<x>/<y>.png, zoom 13 to 15) and the folder named
# after the pack that OfflineTileDownloader.hasDownloadedTilesForPack looks for.
main = os.path.join(T, 'main.sqlite')
build(main, db + 'Content.sql')
con = sqlite3.connect(main)
colours = {1: (60, 150, 60, 90), 2: (40, 110, 200, 90), 3: (200, 140, 30, 90)}
os.makedirs(os.path.join(T, 'maptiles'), exist_ok=True)
for pk, pack in con.execute('SELECT Z_PK, ZLOCALIZEDNAME FROM ZNLCONTENTPACK'):
	folder = re.sub('[^A-z0-9]', '-', pack)
	tiles = {(folder + '/', None)}
	for lat, lon in con.execute('SELECT l.ZLATITUDE, l.ZLONGITUDE FROM ZNLSUBJECT s, ZNLGEOLOCATION l '
			'WHERE l.Z_PK = s.ZLOCATION AND s.ZCONTENTPACK = ?', (pk,)):
		for zoom in (13, 14, 15):
			n = 2 ** zoom
			x = int((lon + 180) / 360 * n)
			y = int((1 - math.asinh(math.tan(math.radians(lat))) / math.pi) / 2 * n)
			tiles.add(('%d/%d/%d.png' % (zoom, x, y), png(colours[pk])))
	write_zip(os.path.join(T, 'maptiles', folder + '.tiles.zip'), tiles)
con.close()
os.remove(main)
PY
