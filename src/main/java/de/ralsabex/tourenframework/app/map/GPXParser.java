/*
 * Loads a GPX track by name from the app assets, then a local cache directory, then a configured
 * web server, and parses it with SAX into one list of LatLng per track segment or route. The same
 * object acts as the SAX content handler: startElement opens a new segment for each trkseg or rte
 * and appends each trkpt or rtept to the latest segment while widening the bounding box. A file
 * that came from the web is written back into the cache through GPXExporter, so later calls find
 * it before reaching the network. parse must run off the main thread and returns null when any
 * step throws.
 */
package de.ralsabex.tourenframework.app.map;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import de.ralsabex.tourenframework.app.contentpacks.GPXExporter;
import de.ralsabex.tourenframework.app.helpers.AppConfig;
import de.ralsabex.tourenframework.app.helpers.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class GPXParser extends DefaultHandler {

    /**
     * One inner list per trkseg or rte element, in document order; points always go into the last
     * list.
     */
    public List<List<LatLng>> result = new LinkedList<List<LatLng>>();
    /**
     * Bounding box of all parsed points; both stay null until the first point arrives.
     */
    public LatLng minLatLng, maxLatLng;
    /**
     * True when the opened stream is neither an asset stream nor a file stream, which marks it as
     * a web download.
     */
    public boolean loadedFromWWW;

    public GPXParser() { }

    /**
     * Parses fully, without the cache-only shortcut.
     */
    public static GPXParser parse(String gpxFilename, Context ctxt) {
        return parse(gpxFilename, ctxt, false);
    }

    /**
     * Parse a gpx file from the assets, the cache or the web server.
     * @param onlyForCache do not parse if file is not loaded from WWW (download it and cache it only)
     * @return null on error
     */
    public static GPXParser parse(String gpxFilename, Context ctxt, boolean onlyForCache) {
        // Throws at once on the main thread because openStream may open a network connection.
        if(Looper.getMainLooper() == Looper.myLooper()) {
            throw new RuntimeException("GPXParser.parse() is not for main thread");
        }
        InputStream in = null;
        GPXParser p = new GPXParser();
        try {
            in = openStream(ctxt, gpxFilename);
            p.loadedFromWWW = !(in instanceof AssetManager.AssetInputStream
                    | in instanceof FileInputStream);

            // With onlyForCache, an asset or cached file is not parsed, and the returned parser
            // has an empty result and null bounds; a web download is still parsed so it can be
            // exported to the cache.
            if(onlyForCache && !p.loadedFromWWW)
                return p;

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Turns off external general and parameter entities; a reader that rejects these
            // feature names throws a SAXException, which is ignored so parsing still goes ahead.
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch(SAXException e) {
                // feature not supported by this parser
            }
            // The parser itself receives the SAX events, so result and the bounds fill up as the
            // document is read.
            xr.setContentHandler(p);
            InputSource is = new InputSource(in);

            // The retry opens the stream again from the same source; if the second parse also
            // throws, the outer catch returns null.
            try { // parse with default encoding first
                xr.parse(is);
            } catch(SAXException e) { // if this fails, try ISO-8859-1 encoding
                // reset stream
                in.close();
                in = openStream(ctxt, gpxFilename);
                // the retry reads the whole file again, so drop the segments read before the error
                p.result.clear();
                InputSource is2 = new InputSource(in);
                is2.setEncoding("ISO-8859-1");
                xr.parse(is2);
            }
            in.close();

            // The cache copy is regenerated from the parsed segments rather than the downloaded
            // bytes, under the same file name that openStream looks for.
            if(p.loadedFromWWW) {
                File out = gpxCacheFile(ctxt, gpxFilename);
                GPXExporter.exportSingleGPX(p, new FileOutputStream(out), "Track");
            }
            return p;
        } catch(Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) { }
            }
        }
    }

    /**
     * Creates the gpx cache directory when missing; the file inside it is not created here.
     */
    private static File gpxCacheFile(Context ctxt, String gpxFilename) {
        File dir = FileHelper.cacheDir(ctxt, "gpx");
        if(!dir.isDirectory()) {
            dir.mkdirs();
        }
        return new File(dir, gpxFilename);
    }

    /**
     * Tries three sources in order; for "a.gpx" these are the asset "gpx/a.gpx", the cache file
     * "a.gpx" in the gpx cache directory, then the web server path plus "/gpx/a.gpx". Returns null
     * when all three fail.
     */
    private static InputStream openStream(Context ctxt, String gpxFilename) {
        InputStream in = null;
        try {
            in = ctxt.getAssets().open("gpx/" + gpxFilename);
        } catch(IOException ex) {
            // try to load from WWW or cache
            File f = gpxCacheFile(ctxt, gpxFilename);
            // The cache is consulted only when the asset is missing.
            if(f.isFile()) {
                try {
                    return new FileInputStream(f);
                } catch (FileNotFoundException e) {
                    // we do not care if we cannot open the cache file here, but try to load from WWW now.
                }
            }
            try {
                // Reached both when no cache file exists and when it could not be opened.
                String webserverPath = AppConfig.getAdditionalResourcesWebserverPath(ctxt);
                URL url = new URL(webserverPath + "/gpx/" + gpxFilename);
                in = url.openStream();
            } catch (IOException e) {
                Log.w("GPXParser", "unable to load gpx: " + gpxFilename);
            }
        }
        return in;
    }

    /**
     * Elements are matched on their qualified name; any exception is printed and swallowed so the
     * rest of the document is still read.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        try {
            if (qName.equals("trkpt") || qName.equals("rtept")) {
                String sLat = atts.getValue("lat");
                String sLon = atts.getValue("lon");
                // A point before any trkseg or rte finds an empty result list, so this get throws
                // and the point is dropped.
                List<LatLng> currentSegment = this.result.get(this.result.size() - 1);

                // The coordinates are parsed before anything is added, so a missing or malformed
                // lat or lon drops the point without touching the segment or the bounds.
                double lat = Double.parseDouble(sLat);
                double lon = Double.parseDouble(sLon);
                currentSegment.add(new LatLng(lat, lon));

                // The first point seeds both corners of the box.
                if (minLatLng == null)
                    minLatLng = new LatLng(lat, lon);
                if (maxLatLng == null)
                    maxLatLng = new LatLng(lat, lon);

                double minLat = minLatLng.latitude;
                double minLon = minLatLng.longitude;
                double maxLat = maxLatLng.latitude;
                double maxLon = maxLatLng.longitude;

                // LatLng cannot be changed in place, so a corner is rebuilt only when one of its
                // values moved; box (48, 11)-(49, 12) and point (47.5, 12.5) give min (47.5, 11)
                // and max (49, 12.5).
                boolean minChanged = false, maxChanged = false;
                if (minLat > lat) {
                    minLat = lat;
                    minChanged = true;
                }
                if (minLon > lon) {
                    minLon = lon;
                    minChanged = true;
                }
                if (maxLat < lat) {
                    maxLat = lat;
                    maxChanged = true;
                }
                if (maxLon < lon) {
                    maxLon = lon;
                    maxChanged = true;
                }

                if (minChanged)
                    minLatLng = new LatLng(minLat, minLon);
                if (maxChanged)
                    maxLatLng = new LatLng(maxLat, maxLon);
            } else if (qName.equals("trkseg") || qName.equals("rte")) {
                this.result.add(new LinkedList<LatLng>());
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public void setDocumentLocator(Locator locator) {

    }
    @Override
    public void startDocument() throws SAXException {

    }
    @Override
    public void endDocument() throws SAXException {

    }
    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {

    }
    @Override
    public void endPrefixMapping(String prefix) throws SAXException {

    }
    /**
     * Segments need no closing step because each new trkseg or rte simply starts the next list.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

    }
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

    }
    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {

    }
    @Override
    public void processingInstruction(String target, String data) throws SAXException {

    }
    @Override
    public void skippedEntity(String name) throws SAXException {

    }
}
