package com.valletra.wondry2;

import io.realm.RealmObject;

/*
 ************************************************************************************************
 ** BeaconData
 **
 ** This data structure is used to define the format of the beacon data stored locally.
 **
 ** The destinationUrl and isFavourited field names are used by name in database queries.
 ************************************************************************************************
 */

public class BeaconData extends RealmObject
{
    public String    url;
    public String    destinationUrl;
    public String    title;
    public String    subtitle;
    public String    description;
    /**
     * getFavourites matches only true, so null or false rows are excluded.
     */
    public Boolean   isFavourited;
    public byte[]    favouriteIcon;
    public byte[]    headerImage;

    /**
     * Realm needs a public no-argument constructor. New objects are not favourites until set.
     */
    public BeaconData()
    {
        url = null;
        destinationUrl = null;
        title = null;
        subtitle = null;
        description = null;
        isFavourited = false;
        favouriteIcon = null;
        headerImage = null;
    }
}
