/*
 * Resolves a beacon URL into page metadata and loads preview bitmaps, reporting progress to a
 * Listener. reportVisit builds a JSON payload from beaconUrl, rssi and txPower and posts it in a
 * ResolveScanTask. The first entry of the response's metadata array fills the public fields, and
 * then dispatchResult calls onReady, or notifyFailed calls onFailed. In mode 2, dispatchResult
 * also starts downloads of the icon and of a preview image, taken from a JSON-LD image or logo key
 * or else from the page's og:image tag. Each finished download stores its bitmap and calls
 * onUpdated. All listener calls come from AsyncTask post-execute callbacks, so onReady comes
 * before any onUpdated from the same resolve.
 */
package com.valletra.phy_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlMetadata {

  private enum SchemaType {
    Base, LocalBusiness, Organization, Product
  }

  /**
   * onUpdated fires after every finished icon or image download, even when decoding yielded null;
   * onFailed fires when the response is empty, has no metadata entries or cannot be parsed.
   */
  public interface Listener {
    void onReady(UrlMetadata urlMetadata);
    void onUpdated();
    void onFailed();
  }

  /**
   * Filled from the resolver's first metadata entry; this is the page that FetchImageUrlTask
   * scrapes for og:image.
   */
  public String resolvedUrl;
  /**
   * Input to reportVisit, which does nothing while it is null.
   */
  public String beaconUrl;
  public String title;
  public String description;
  public String notes;
  public String label;
  public String iconUrl;
  public String jsonLd;
  public Bitmap icon;
  private String imageUrl;
  public Bitmap image;
  public double distance;
  /**
   * rssi and txPower are sent as decimal strings in the resolve payload, e.g. -60 becomes "-60".
   */
  public int rssi;
  public int txPower;
  /**
   * Set only for resolved URLs under the /mm/ path, as the first 24 characters after it.
   */
  public String pageId;

  private Context context;
  private Listener listener;
  /**
   * Only the value 2 turns on icon and image downloads in dispatchResult.
   */
  private int mode;

  public UrlMetadata(Context context, int mode) {
    this.context = context;
    this.mode = mode;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  private String typeName(SchemaType type) {
    switch (type) {
      case Product: return  "Product";
      case Organization: return "Organization";
      case LocalBusiness: return "LocalBusiness";
    }
    return null;
  }

  private String keyFor(SchemaType type) {
    switch (type) {
      case Product: return  "image";
      case Organization: return "logo";
      case LocalBusiness: return "image";
    }
    return null;
  }

  /**
   * Matching is exact and case-sensitive, so "Product" maps to Product but "product" or "Place"
   * maps to Base.
   */
  private SchemaType parseType(String typeName) {
    String t = typeName(SchemaType.LocalBusiness);
    if (t != null && typeName.equals(t)) {
      return SchemaType.LocalBusiness;
    }
    t = typeName(SchemaType.Organization);
    if (t != null && typeName.equals(t)) {
      return SchemaType.Organization;
    }
    t = typeName(SchemaType.Product);
    if (t != null && typeName.equals(t)) {
      return SchemaType.Product;
    }
    return SchemaType.Base;
  }

  /**
   * Returns the content attribute of the first og:image meta tag, or an empty string when the page
   * has none; network errors propagate to the caller.
   */
  public static String fetchOgImage(String url) throws IOException {
      StringBuilder result = new StringBuilder();

      Connection connection = Jsoup.connect(url);
      connection.userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
      Elements data = connection.get().select("meta[property=og:image]");
      if (data != null) {
          result.append(data.attr("content"));
      }

      return result.toString();
  }

  private class ResolveScanTask extends AsyncTask<String, Void, String> {
    HttpURLConnection urlConnection;

    @Override
    protected String doInBackground(String... args) {
      StringBuilder result = new StringBuilder();

      try {
        // The phy_sdk.resolver_url system property overrides the default resolver endpoint.
        URL url = new URL(System.getProperty("phy_sdk.resolver_url",
            "https://url-caster.appspot.com/resolve-scan"));
        urlConnection = (HttpURLConnection) url.openConnection();

        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestMethod("POST");

        OutputStreamWriter wr= new OutputStreamWriter(urlConnection.getOutputStream());
        // args[0] is the JSON payload string from reportVisit, sent as the POST body.
        wr.write(args[0]);
        wr.close();

        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        // Lines are joined without separators, which the later JSON parse tolerates.
        while ((line = reader.readLine()) != null) {
          result.append(line);
        }
      }
      catch (SocketTimeoutException e) {
        e.printStackTrace();

      }
      catch (FileNotFoundException e) {
        urlConnection.disconnect();
      }
      catch(Exception e) {
        e.printStackTrace();
      }
      finally {
        urlConnection.disconnect();
      }

      // When the request fails before any body is read, the empty string reaches onPostExecute and
      // becomes onFailed.
      return result.toString();
    }

    @Override
    protected void onPostExecute(String s) {
      try {
        if (s == null || s.length() <= 0) {
          notifyFailed();
          return;
        }

        JSONObject resp = new JSONObject(s);
        JSONArray metadatas = resp.getJSONArray("metadata");
        if (metadatas.length() > 0) {
          JSONObject first = metadatas.getJSONObject(0);
          // A missing "url" throws, and the request ends as onFailed.
          resolvedUrl = first.getString("url");
          if (first.has("title")) {
            title = first.getString("title");
          }
          else {
            title = "";
          }
          if (first.has("icon")) {
            iconUrl = first.getString("icon");
          }
          if (first.has("description")) {
            description = first.getString("description");
          }
          else {
            description = "";
          }
          JSONObject ldObj = first.optJSONObject("json-ld");
          if (ldObj != null) {
            jsonLd = ldObj.toString();
          } else {
            JSONArray ldArr = first.optJSONArray("json-ld");
            if (ldArr != null) {
              jsonLd = ldArr.toString();
            }
          }

          if (resolvedUrl != null && resolvedUrl.contains("//links.example/mm/")) {
            String[] pathElements = resolvedUrl.split("/mm/");
            if (pathElements != null && pathElements.length == 2) {
              String pagePath = pathElements[1];
              if (pagePath.length() >= 24) {
                pageId = pagePath.substring(0, 24);
              }
            }
          }

          dispatchResult();
        }
        else {
          notifyFailed();
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        notifyFailed();
      }
    }
  }

  private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
    private Bitmap bitmap;

    public ImageDownloadTask(Bitmap bitmap) {
      this.bitmap = bitmap;
    }

    @Override
    protected Bitmap doInBackground(String... args) {
      String url = args[0];
      Bitmap downloaded = null;
      try (InputStream in = new URL(url).openStream()) {
        downloaded = BitmapFactory.decodeStream(in);
      }
      catch(Exception e) {
        e.printStackTrace();
      }
      return downloaded;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      // The decoded bitmap is null if the stream could not be read or decoded, and it reaches the
      // outer object only through setImage.
      bitmap = result;
      setImage(bitmap);
    }
  }

  private class IconDownloadTask extends AsyncTask<String, Void, Bitmap> {
    private Bitmap bitmap;

    public IconDownloadTask(Bitmap bitmap) {
      this.bitmap = bitmap;
    }

    @Override
    protected Bitmap doInBackground(String... args) {
      String url = args[0];
      Bitmap downloaded = null;
      try (InputStream in = new URL(url).openStream()) {
        downloaded = BitmapFactory.decodeStream(in);
      }
      catch(Exception e) {
        e.printStackTrace();
      }
      return downloaded;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      bitmap = result;
      setIcon(bitmap);
    }
  }


  private class FetchImageUrlTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... args) {
      try {
        // The execute argument is ignored; the page scraped is resolvedUrl, and imageUrl is
        // written from this background thread.
        imageUrl = fetchOgImage(resolvedUrl);
      } catch (Exception e) {
        e.printStackTrace();
      }

      // If fetchOgImage throws, the previous imageUrl is returned unchanged.
      return imageUrl;
    }

    @Override
    protected void onPostExecute(String s) {
      // An empty og:image result fails isValidUrl, so no download starts and image keeps its
      // value.
      if (s != null && URLUtil.isValidUrl(s)) {
        ImageDownloadTask imageDownloadTask = new ImageDownloadTask(image);
        imageDownloadTask.execute(s);
      }
    }
  }

  /**
   * Produces {"objects":[{"url":...,"rssi":...,"txpower":...}]}, or null if building the JSON
   * fails.
   */
  private JSONObject buildPayload(String uri) {
    JSONObject result = null;
    try {
      JSONObject uriObj = new JSONObject();
      uriObj.put("url", uri);
      uriObj.put("rssi", Integer.toString(rssi));
      uriObj.put("txpower", Integer.toString(txPower));

      JSONArray objArray = new JSONArray();
      objArray.put(uriObj);

      result = new JSONObject();
      result.put("objects", objArray);
    }
    catch (Exception e) {
      e.printStackTrace();
      result = null;
    }
    return result;
  }

  private void setIcon(Bitmap bm) {
    icon = bm;
    if (listener != null) {
      listener.onUpdated();
    }
  }

  private void setImage(Bitmap bm) {
    image = bm;
    if (listener != null) {
      listener.onUpdated();
    }
  }

  private void dispatchResult() {
    // only mode 2 loads the icon and a preview image
    if (mode == 2) {
      IconDownloadTask iconDownloadTask = new IconDownloadTask(icon);
      iconDownloadTask.execute(iconUrl);

      String keyToFind = null;
      if (jsonLd != null) {
        try {
          // jsonLd is parsed as an array. When the resolver returned a single object, this throws,
          // the error is logged, keyToFind stays null and the og:image fallback below runs.
          JSONArray ldArr = new JSONArray(jsonLd);
          // Every matching entry starts its own download, so when there are several, the last
          // download to finish sets image.
          for (int i = 0; i < ldArr.length(); i++) {
            JSONObject ldObj = ldArr.getJSONObject(i);
            if (ldObj != null) {
              // A missing @type throws and ends the loop, but keyToFind keeps any key that earlier
              // entries found.
              String typeName = ldObj.getString("@type");
              SchemaType type = parseType(typeName);
              if (type != SchemaType.Base) {
                // An entry without its image key is passed over, so the og:image fallback can run.
                if (ldObj.has(keyFor(type))) {
                  keyToFind = keyFor(type);
                  String value = ldObj.getString(keyToFind);
                  if (value != null) {
                    imageUrl = value;
                    ImageDownloadTask imageDownloadTask = new ImageDownloadTask(image);
                    imageDownloadTask.execute(imageUrl);
                  }
                }
              }
            }
          }
        }
        catch (JSONException e) {
          Log.e("PhyWebBeacon", "JSONLD: " + e.getMessage());
        }
      }

      // no JSON-LD image key found: fall back to the page's og:image
      if (keyToFind == null) {
        FetchImageUrlTask fetchImageTask = new FetchImageUrlTask();
        fetchImageTask.execute("");
      }
    }

    // onReady is called as soon as the downloads are queued, so the bitmaps arrive later through
    // onUpdated.
    if (listener != null) {
      listener.onReady(this);
    }
  }

  private void notifyFailed() {
    if (listener != null) {
      listener.onFailed();
    }
  }

  public void reportVisit(String queryParams) {
    if (beaconUrl != null) {
      String forUri = beaconUrl;
      if (beaconUrl.startsWith("http://links.example") || beaconUrl.startsWith("https://links.example")) {
        if (!beaconUrl.contains("?")) {
          forUri = beaconUrl + "?";
        } else {
          forUri = beaconUrl + "&";
        }
        forUri += queryParams;
      }

      JSONObject payload = buildPayload(forUri);
      ResolveScanTask resolveTask = new ResolveScanTask();
      // The task posts the payload and, on success, fills the metadata fields and calls
      // dispatchResult.
      resolveTask.execute(payload.toString());
    }
  }
}
