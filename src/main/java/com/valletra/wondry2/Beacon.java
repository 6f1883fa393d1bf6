package com.valletra.wondry2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.valletra.phy_sdk.PhyWebActivity;
import com.valletra.phy_sdk.UrlMetadata;

import java.io.InputStream;
import java.net.URL;

/**
 * A beacon as the app lists it, built from a resolved scan result or from a cached row. The icon
 * and header image are loaded in the background on request.
 */
public class Beacon
{
    /**
     * This is called on the main thread, after the new bitmap has been set on the beacon.
     */
    public interface BeaconListener
    {
        void onBeaconUpdated(Beacon beacon);
    }

    public String pageUrl;      // the resolved address
    public String siteUrl;      // the address the beacon sends
    public String name;
    public String subtitle;
    public boolean favourited;
    public boolean phyNet;      // sent from a certified host
    public UrlMetadata source;
    public Bitmap iconBitmap;
    public Bitmap headerBitmap;

    public Beacon(UrlMetadata metadata)
    {
        source = metadata;
        pageUrl = metadata.resolvedUrl;
        siteUrl = metadata.beaconUrl;
        name = metadata.title;
        subtitle = metadata.description;
        // phyNet follows the address the beacon sends, not the resolved one.
        phyNet = PhyWebActivity.isCertifiedHost(siteUrl);
    }

    /**
     * A cached row carries no UrlMetadata, so source stays null. normalizedSignal() then returns 0
     * and loadFavouriteIcon() does nothing.
     */
    public Beacon(BeaconData data)
    {
        pageUrl = data.destinationUrl;
        siteUrl = data.url;
        name = data.title;
        subtitle = data.subtitle;
        // isFavourited is a Boolean, and null counts as not favourited.
        favourited = Boolean.TRUE.equals(data.isFavourited);
        phyNet = PhyWebActivity.isCertifiedHost(siteUrl);
        // Stored bytes are decoded at once. Bytes that BitmapFactory cannot decode leave the
        // bitmap null.
        if (data.favouriteIcon != null)
            iconBitmap = BitmapFactory.decodeByteArray(data.favouriteIcon, 0, data.favouriteIcon.length);
        if (data.headerImage != null)
            headerBitmap = BitmapFactory.decodeByteArray(data.headerImage, 0, data.headerImage.length);
    }

    public String getCertificationText()
    {
        return phyNet ? "Certified by beaconhub.example" : null;
    }

    /** The RSSI as 0 to 1, as the SDK's beacon list draws its bars. */
    public float normalizedSignal()
    {
        return (source == null) ? 0f : PhyWebActivity.rssiToFraction(source.rssi);
    }

    /** Downloads the icon from the resolver's icon address; the listener hears of it once set. */
    public void loadFavouriteIcon(final BeaconListener listener)
    {
        if (source == null || source.iconUrl == null)
            return;
        new ImageTask(listener, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source.iconUrl);
    }

    /** Downloads the page's og:image; the listener hears of it once set. */
    public void loadHeaderImage(final BeaconListener listener)
    {
        if (pageUrl == null)
            return;
        // This passes the page address, not an image address. The task first looks up the page's
        // og:image.
        new ImageTask(listener, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageUrl);
    }

    private class ImageTask extends AsyncTask<String, Void, Bitmap>
    {
        private final BeaconListener listener;
        private final boolean header;

        ImageTask(BeaconListener listener, boolean header)
        {
            this.listener = listener;
            this.header = header;
        }

        @Override
        protected Bitmap doInBackground(String... args)
        {
            try
            {
                String url = header ? UrlMetadata.fetchOgImage(args[0]) : args[0];
                // Any URL that URLUtil rejects, null included, ends the task with no image.
                if (!URLUtil.isValidUrl(url))
                    return null;
                InputStream in = new URL(url).openStream();
                try
                {
                    return BitmapFactory.decodeStream(in);
                }
                finally
                {
                    in.close();
                }
            }
            catch (Exception e)
            {
                // Any failure to fetch or decode yields null instead of an error. onPostExecute
                // then leaves the bitmaps and the listener alone.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // The listener hears only of images that actually loaded.
            if (bitmap == null)
                return;
            if (header)
                headerBitmap = bitmap;
            else
                iconBitmap = bitmap;
            listener.onBeaconUpdated(Beacon.this);
        }
    }
}
