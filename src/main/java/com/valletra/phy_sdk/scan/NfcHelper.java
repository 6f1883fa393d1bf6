package com.valletra.phy_sdk.scan;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

/**
 * Reads the URL of an NFC tag and hands it to a listener.
 * <p>
 * While the context is an Activity, start() and stop() route tag intents to it through the
 * adapter's foreground dispatch; the activity passes them on to handleIntent().
 */
public class NfcHelper
{
    /**
     * The extra that carries a URL in a launch intent. handleIntent() reads it from any intent
     * whose action is not an NDEF discovery.
     */
    public static final String EXTRA_NFC_URL = "com.valletra.phy_sdk.nfc_url";

    private final Context context;
    private final NfcAdapter adapter;
    private NfcListener listener;

    public interface NfcListener
    {
        void onNfcTag(String url);
    }

    public NfcHelper(Context context)
    {
        this.context = context;
        // This is null on a device without NFC. Every method below checks for that, so
        // isAvailable() is false and start() and stop() do nothing.
        this.adapter = NfcAdapter.getDefaultAdapter(context);
    }

    public boolean isAvailable()
    {
        return adapter != null;
    }

    public boolean isEnabled()
    {
        return (adapter != null) && adapter.isEnabled();
    }

    public void setListener(NfcListener listener)
    {
        this.listener = listener;
    }

    public void start()
    {
        if ((adapter != null) && (context instanceof Activity))
        {
            Activity activity = (Activity) context;
            // SINGLE_TOP hands a tag intent to the running activity instead of stacking a new copy
            // of it.
            Intent intent = new Intent(activity, activity.getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
            // With null filters and tech lists, no filter narrows which tags reach this activity
            // while it is in front.
            adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        }
    }

    public void stop()
    {
        if ((adapter != null) && (context instanceof Activity))
        {
            adapter.disableForegroundDispatch((Activity) context);
        }
    }

    /**
     * Takes the URI of the first record of an NDEF tag intent, or the URL that the SDK screen was
     * launched with.
     */
    public void handleIntent(Intent intent)
    {
        String url = null;
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))
        {
            Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if ((messages != null) && (messages.length > 0))
            {
                NdefRecord[] records = ((NdefMessage) messages[0]).getRecords();
                // Only the first record of the first message counts. A record with no URI form
                // leaves url null.
                if ((records.length > 0) && (records[0].toUri() != null))
                {
                    url = records[0].toUri().toString();
                }
            }
        }
        else
        {
            url = intent.getStringExtra(EXTRA_NFC_URL);
        }

        // Without a listener or a URL nothing is called, so an intent with neither the action nor
        // the extra is ignored.
        if ((url != null) && (listener != null))
        {
            listener.onNfcTag(url);
        }
    }
}
