/*
 * Robolectric tests of the beacon cache: beacons are added, favourited, given images and deleted.
 * A second cache built on the same application checks what was kept. Each newly constructed cache
 * becomes the instance that getInstance returns.
 */
package com.valletra.wondry2;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;

import com.valletra.phy_sdk.UrlMetadata;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconCacheTest {
  private static final String PAGE = "http://vendor.example/page.html";
  private Application app;
  private BeaconCache cache;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Realm is initialised before any cache is constructed.
    io.realm.Realm.init(app);
    cache = new BeaconCache(app);
  }

  static Beacon beacon(String pageUrl, String siteUrl) {
    // Only the page URL, site URL, title and description are set, and a null page URL gives a
    // beacon with no page.
    UrlMetadata md = new UrlMetadata(RuntimeEnvironment.getApplication(), 1);
    md.resolvedUrl = pageUrl;
    md.beaconUrl = siteUrl;
    md.title = "Page";
    md.description = "About the page";
    return new Beacon(md);
  }

  @Test
  public void addedBeaconBecomesFavouriteSeenByTheNextCache() {
    Beacon beacon = beacon(PAGE, "http://link.example/abcdef?x=1");
    beacon.iconBitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
    cache.addBeacon(beacon);
    // Adding the same beacon twice, or a beacon with no page, creates no favourite, and adding
    // alone never marks one.
    cache.addBeacon(beacon);
    cache.addBeacon(beacon(null, "http://vendor.example/none"));
    assertFalse(cache.isFavourited(PAGE));
    assertTrue(cache.getFavourites().isEmpty());

    cache.setFavourited(true, PAGE);
    // A URL the cache has never seen cannot be favourited, so exactly one favourite survives.
    cache.setFavourited(true, "http://vendor.example/unknown.html");
    BeaconCache next = new BeaconCache(app);
    assertSame(next, BeaconCache.getInstance());
    assertTrue(next.isFavourited(PAGE));
    ArrayList<BeaconData> favourites = next.getFavourites();
    assertEquals(1, favourites.size());
    Beacon stored = new Beacon(favourites.get(0));
    assertEquals(PAGE, stored.pageUrl);
    assertEquals("http://link.example/a", stored.siteUrl);
    assertEquals("Page", stored.name);
    assertEquals("About the page", favourites.get(0).description);
    assertTrue(stored.favourited);
    assertEquals(5, stored.iconBitmap.getWidth());
  }

  @Test
  public void imagesAreStoredForKnownBeaconsAndGoWithDelete() {
    Beacon beacon = beacon(PAGE, PAGE);
    cache.addBeacon(beacon);
    cache.setFavouriteIcon(Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888), PAGE);
    cache.setHeaderImage(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888), PAGE);
    // A header image for an unknown URL is not kept, so reading it back gives null.
    cache.setHeaderImage(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888), "http://vendor.example/unknown.html");
    assertEquals(6, cache.getFavouriteIcon(PAGE).getWidth());
    assertEquals(8, cache.getHeaderImage(PAGE).getWidth());
    assertNull(cache.getHeaderImage("http://vendor.example/unknown.html"));
    cache.setFavourited(true, PAGE);

    // Deleting the beacon also drops its favourite flag and its stored icon.
    cache.deleteBeacon(beacon);
    assertFalse(cache.isFavourited(PAGE));
    assertNull(cache.getFavouriteIcon(PAGE));
    assertTrue(cache.getFavourites().isEmpty());
  }
}
