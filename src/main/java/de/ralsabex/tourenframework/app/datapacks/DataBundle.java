/*
 * Holds one data-bundle entry read from a property-list dictionary. DataManager fills in localPath
 * and isPurchased after construction; the constructor sets the other fields.
 */
package de.ralsabex.tourenframework.app.datapacks;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.File;

public class DataBundle
{
    public boolean hidden;
    public int monGourmetYear;
    public File localPath;
    public String name;
    public String details;
    public String url;
    public String inAppID;
    public boolean isPurchased;

    public DataBundle(NSDictionary networkDataBundle)
    {
        this.name    = networkDataBundle.objectForKey("name").toString();
        this.url  = networkDataBundle.objectForKey("url").toString();
        this.details      = networkDataBundle.objectForKey("description").toString();
        // The ID is lower-cased, so dataBundleForID, which uses equals, only finds this bundle
        // when given the lower-case ID.
        this.inAppID = networkDataBundle.objectForKey("inAppID").toString().toLowerCase();
        // monGourmetYear stays 0 when the key is absent. A non-numeric value makes Integer.valueOf
        // throw NumberFormatException out of the constructor.
        NSObject o = networkDataBundle.objectForKey("monGourmetYear");
        if (o != null)
            this.monGourmetYear = Integer.valueOf(o.toString());
        o = networkDataBundle.objectForKey("hidden");
        if (o != null)
        {
            // Any case of yes, true or 1 counts, e.g. "YES" or "True" hides the bundle; any other
            // value leaves hidden false.
            this.hidden = o.toString().equalsIgnoreCase("yes") ||
                    o.toString().equalsIgnoreCase("true") ||
                    o.toString().equalsIgnoreCase("1");

        }
    }

    @Override
    public String toString()
    {
        // ArrayAdapter fills tvTitle from toString, so a cell title defaults to the bundle name.
        return this.name;
    }
}
