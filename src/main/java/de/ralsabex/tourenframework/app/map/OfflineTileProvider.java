package de.ralsabex.tourenframework.app.map;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import de.ralsabex.tourenframework.app.helpers.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Serves tiles from the tiles cache directory through file URLs laid out as zoom/x/y.png.
 */
public class OfflineTileProvider implements TileProvider {
  
    // the size of the tile image in pixels.  
    private static final int tileSize = 256;  
  
    // the base file URI of the tile cache directory.  
    private String urlBase;  
  
    public OfflineTileProvider(String urlBase) {  
        this.urlBase = urlBase;
    }

    public static TileOverlayOptions createOptions(Context ctx)
    {
    	File cacheDir = FileHelper.cacheDir(ctx, "tiles");
    	Uri uri = Uri.fromFile(cacheDir);
    	// zIndex -1 keeps the overlay below the track polylines at 0.2.
    	return new TileOverlayOptions().tileProvider(new OfflineTileProvider(uri.toString())).fadeIn(true).zIndex(-1f);
    }
  
    @Override 
    public Tile getTile(int x, int y, int zoom) {
    	// we don't want to overwrite the base map for lower zoom levels
    	if (zoom < 13)
    		return NO_TILE;
    	
        // Define the URL pattern for the tile images  
    	Tile tile = null;
        String sURL;  
        try  
        {  
            // For example, zoom 14, x 8700, y 5600 reads "<cache>/14/8700/5600.png".
            sURL = urlBase + "/" + zoom + "/" + x + "/" + y + ".png";
            
            URL url = new URL(sURL);
            
            // A missing tile file returns NO_TILE without raising an exception.
            if ((new File(url.toURI())).isFile()) {
            	InputStream is =  url.openStream();
            	// The initial capacity only presizes the buffer. Larger files still fit.
            	ByteArrayOutputStream os = new ByteArrayOutputStream(65664);
            	FileHelper.copyFile(is, os);
            	tile = new Tile(tileSize, tileSize, os.toByteArray());
            	os.close();
            	is.close();
            	
            	return tile;
            }
            return NO_TILE;
        } 
  
        catch (Exception ex)  
        {  
            // Any read error also yields null.
            ex.printStackTrace();
            // In case of error will return null.  
        }
        
        return tile;
    }    
}
