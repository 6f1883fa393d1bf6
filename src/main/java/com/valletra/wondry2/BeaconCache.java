/*
 * Keeps a local Realm store of beacon rows keyed by destination url, holding title, subtitle,
 * description, a trimmed site url, a favourite flag and PNG-encoded icon and header images. The
 * constructor opens the database and publishes the object through the static getInstance, so
 * construction must come first and close must come last. Every lookup goes through findBeacon,
 * which returns the first row whose destinationUrl matches. addBeacon inserts only when no row
 * matches, and the setters change an existing row inside a write transaction. Images arrive as
 * Bitmaps, are stored as PNG bytes, and are decoded back into Bitmaps with BitmapFactory when
 * read.
 */
package com.valletra.wondry2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.exceptions.RealmMigrationNeededException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class BeaconCache
{
    /*
     ************************************************************************************************
     ** Variables
     ************************************************************************************************
     */

    private RealmConfiguration realmConfiguration;
    /**
     * The single Realm instance every method uses; Realm instances are tied to the thread that
     * opened them, so calls belong on the thread that built the cache.
     */
    private Realm    realm;

    /**
     * Set by the constructor, so it is null until a BeaconCache has been built, and each later
     * construction replaces it.
     */
    private static BeaconCache instance = null;

    /*
     ************************************************************************************************
     ** Constructor
     ************************************************************************************************
     */

    public BeaconCache(Context context)
    {
        // Initialise the local database configuration
        realmConfiguration = new RealmConfiguration.Builder().build();

        // Makes this configuration the one Realm.getDefaultInstance returns elsewhere in the app
        // as well.
        Realm.setDefaultConfiguration(realmConfiguration);

        // Initialise the local database, deleting it and starting again if it needs a migration
        try
        {
            realm = Realm.getInstance(realmConfiguration);
        }
        catch (RealmMigrationNeededException e)
        {
            // A schema change makes opening throw, so the whole database file is deleted, losing
            // every stored beacon and favourite, and a fresh empty database is opened.
            Realm.deleteRealm(realmConfiguration);
            realm = Realm.getInstance(realmConfiguration);
        }

        instance = this;
    }

    /*
     ************************************************************************************************
     ** Static accessor methods
     ************************************************************************************************
     */

    public static BeaconCache getInstance()
    {
        // Returns null if called before any BeaconCache has been constructed.
        return instance;
    }

    /*
     ************************************************************************************************
     ** Private methods
     ************************************************************************************************
     */

    private BeaconData findBeacon(String destinationUrl)
    {
        BeaconData beaconData = null;

        // A null url returns null without querying the database.
        if (destinationUrl != null)
        {
            RealmQuery<BeaconData> beaconQuery = realm.where(BeaconData.class).equalTo("destinationUrl", destinationUrl);
            RealmResults<BeaconData> results = beaconQuery.findAll();
            if (results.size() > 0)
            {
                // Only the first match is used; addBeacon checks for an existing row before
                // inserting, so it does not create a second row for the same url.
                beaconData = results.get(0);
            }
        }

        return beaconData;
    }

    private String trimUrl(String url)
    {
        // If the url contains the short-link host, keep only the 14 characters starting at the
        // host and drop anything after them

        if (url != null)
        {
            final String  PHONY_HOST_URL = "link.example";

            // Check whether the url contains the short-link host
            int offset = url.toLowerCase().indexOf(PHONY_HOST_URL);
            if (offset != -1)
            {
                // Check whether there is additional data in the url
                int chopOffset = offset + 14;
                if (chopOffset < url.length())
                {
                    // Trim the end off the url
                    url = url.substring(0, chopOffset);
                }
            }
        }

        return url;
    }

    /*
     ************************************************************************************************
     ** Public methods
     ************************************************************************************************
     */

    public Boolean isFavourited(final String destinationUrl)
    {
        // Also false when no row exists for the url, including when the url is null.
        Boolean isFavourited = false;

        final BeaconData beaconData = findBeacon(destinationUrl);
        if (beaconData != null)
        {
            isFavourited = beaconData.isFavourited;
        }

        return isFavourited;
    }

    public void close()
    {
        // Other methods must not be called afterwards, because the field is never reopened and
        // Realm rejects use of a closed instance.
        realm.close();
    }

    public void addBeacon(Beacon beacon)
    {
        // Beacons without a page url are not stored, since pageUrl is the lookup key.
        if (beacon.pageUrl != null)
        {
            BeaconData beaconData = findBeacon(beacon.pageUrl);
            // An existing row for the url is left untouched, so adding the same beacon again does
            // not refresh its fields or images.
            if (beaconData == null)
            {
                byte[] favouriteIconArray = null;
                if (beacon.iconBitmap != null)
                {
                    // Bitmaps are encoded to PNG bytes outside the transaction, and the row stores
                    // only the byte arrays.
                    ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
                    beacon.iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
                    favouriteIconArray = imageStream.toByteArray();
                }

                byte[] headerImageArray = null;
                if (beacon.headerBitmap != null)
                {
                    ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
                    beacon.headerBitmap.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
                    headerImageArray = imageStream.toByteArray();
                }

                // The site url is stored trimmed, while the page url is kept whole as the key.
                final String trimmedSiteUrl = trimUrl(beacon.siteUrl);
                final String destinationUrl = beacon.pageUrl;
                final String title = beacon.name;
                final String subtitle = beacon.subtitle;
                // A new row's favourite flag starts from the beacon's own.
                final Boolean favourited = beacon.favourited;
                final String description = beacon.source.description;
                // Final copies are needed because the image arrays are assigned twice and so
                // cannot be captured by the anonymous Transaction.
                final byte[] favouriteIcon = favouriteIconArray;
                final byte[] headerImage = headerImageArray;

                // executeTransaction commits when execute returns normally and cancels the
                // transaction if it throws, so a partly filled row is not kept.
                realm.executeTransaction(new Realm.Transaction()
                {
                    @Override
                    public void execute(Realm realm)
                    {
                        // Store the beacon data
                        BeaconData beaconData = realm.createObject(BeaconData.class);
                        beaconData.destinationUrl = destinationUrl;
                        beaconData.isFavourited = favourited;

                        // Only store the optional values that are present
                        if (trimmedSiteUrl != null)
                        {
                            beaconData.url = trimmedSiteUrl;
                        }
                        if (title != null)
                        {
                            beaconData.title = title;
                        }
                        if (subtitle != null)
                        {
                            beaconData.subtitle = subtitle;
                        }
                        if (favouriteIcon != null)
                        {
                            beaconData.favouriteIcon = favouriteIcon;
                        }
                        if (headerImage != null)
                        {
                            beaconData.headerImage = headerImage;
                        }
                        if (description != null)
                        {
                            beaconData.description = description;
                        }
                    }
                });
            }
        }
    }

    public void deleteBeacon(Beacon beacon)
    {
        final String key = beacon.pageUrl;

        RealmQuery<BeaconData> beaconQuery = realm.where(BeaconData.class).equalTo("destinationUrl", key);
        RealmResults<BeaconData> results = beaconQuery.findAll();
        // Removes at most one row, the first match; a missing row does nothing.
        if (results.size() > 0)
        {
            final BeaconData beaconData = results.get(0);

            // deleteFromRealm must run inside an open write transaction, so the delete is
            // bracketed by begin and commit.
            realm.beginTransaction();
            beaconData.deleteFromRealm();
            realm.commitTransaction();
        }
    }

    public void setFavourited(final Boolean favourited, final String destinationUrl)
    {
        // A missing row is silently ignored, so the flag can only be set on beacons that were
        // added earlier.
        final BeaconData beaconData = findBeacon(destinationUrl);
        if (beaconData != null)
        {
            realm.beginTransaction();
            beaconData.isFavourited = favourited;
            realm.commitTransaction();
        }
    }

    public void setFavouriteIcon(final Bitmap favouriteIcon, final String destinationUrl)
    {
        final BeaconData beaconData = findBeacon(destinationUrl);
        // A missing row or a null bitmap skips the write, and both values are logged instead.
        if ((beaconData != null) && (favouriteIcon != null))
        {
            realm.beginTransaction();
            ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
            favouriteIcon.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
            beaconData.favouriteIcon = imageStream.toByteArray();
            realm.commitTransaction();
        }
        else
        {
            Log.e("BeaconDatabase", "setFavouriteIconForBeaconWithDestinationUrl() error: beacon = " + beaconData + ", image = " + favouriteIcon);
        }
    }

    public Bitmap getFavouriteIcon(final String destinationUrl)
    {
        Bitmap favouriteIcon = null;

        final BeaconData beaconData = findBeacon(destinationUrl);
        // Returns null when there is no row or no stored icon. Each call decodes again, so every
        // call yields a new Bitmap.
        if ((beaconData != null) && (beaconData.favouriteIcon != null))
        {
            favouriteIcon = BitmapFactory.decodeByteArray(beaconData.favouriteIcon, 0, beaconData.favouriteIcon.length);
        }

        return favouriteIcon;
    }

    public void setHeaderImage(final Bitmap headerImage, final String destinationUrl)
    {
        final BeaconData beaconData = findBeacon(destinationUrl);
        // The same rules as setFavouriteIcon apply, but for the header image column.
        if ((beaconData != null) && (headerImage != null))
        {
            realm.beginTransaction();
            ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
            headerImage.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
            beaconData.headerImage = imageStream.toByteArray();
            realm.commitTransaction();
        }
        else
        {
            Log.e("BeaconDatabase", "setHeaderImageForBeaconWithDestinationUrl() error: beacon = " + beaconData + ", image = " + headerImage);
        }
    }

    public Bitmap getHeaderImage(final String destinationUrl)
    {
        Bitmap headerImage = null;

        final BeaconData beaconData = findBeacon(destinationUrl);
        // Returns null when there is no row or no stored header image.
        if ((beaconData != null) && (beaconData.headerImage != null))
        {
            headerImage = BitmapFactory.decodeByteArray(beaconData.headerImage, 0, beaconData.headerImage.length);
        }

        return headerImage;
    }

    public ArrayList<BeaconData> getFavourites()
    {
        // Retrieve the favourited beacons from the database
        RealmQuery<BeaconData> beaconQuery = realm.where(BeaconData.class).equalTo("isFavourited", true);
        RealmResults<BeaconData> results = beaconQuery.findAll();

        // Copy the items from the query results into the list to be returned
        ArrayList<BeaconData> favourites = new ArrayList<BeaconData>();
        // The list holds the query's own objects rather than detached copies, so they stay valid
        // only while this cache's realm is open.
        for (BeaconData beaconData : results)
        {
            favourites.add(beaconData);
        }

        return favourites;
    }
}
