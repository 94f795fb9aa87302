/*
 * Wraps NfcAdapter setup and foreground dispatch for an activity. initAdapter must run first: it
 * records the adapter, whether NFC is usable and, on failure, a message for the user.
 * enableForeground and disableForeground then do nothing unless that call found NFC present and
 * switched on. The static tables limit dispatch to tags exposing IsoDep, NfcV or NfcF.
 */
package com.bs.flt.activity.b;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;

public class NfcHelper {
    /**
     * Snapshot taken in initAdapter; if the user switches NFC on or off afterwards, it stays stale
     * until initAdapter runs again.
     */
    private boolean enabled = false;
    /**
     * Set only on the two failure branches, so it stays null when NFC is usable.
     */
    private String message;
    private NfcAdapter adapter;
    private PendingIntent pendingIntent;

    public static String[][] techLists;
    public static IntentFilter[] techFilters;

    static {
        try {
            // Each inner array is one alternative, and dispatch matches a tag that supports every
            // tech in any one array, so a tag offering any of the three qualifies.
            techLists = new String[][] {
                    new String[] { IsoDep.class.getName() },
                    new String[] { NfcV.class.getName() },
                    new String[] { NfcF.class.getName() }
            };

            // The IntentFilter constructor taking a MIME type declares MalformedMimeTypeException,
            // which is why this block is wrapped; if it threw, techFilters would stay null.
            techFilters = new IntentFilter[] {
                    new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED, "*/*")
            };
        }catch(Exception e) {
            // do nothing
        }
    }

    public void initAdapter(Context context) {
        adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null) {
            enabled = false;
            message = "设备不支持NFC！";
        } else if (!adapter.isEnabled()) {
            enabled = false;
            message = "请在系统设置中先启用NFC功能！";
        } else {
            // Targets the calling context's own class with FLAG_ACTIVITY_SINGLE_TOP, so a tag
            // discovered while that activity is on top is delivered to the existing instance
            // through onNewIntent instead of starting a new one.
            pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context,
                    context.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            enabled = true;
        }
    }

    public void enableForeground(Activity activity) {
        if(adapter == null)
            return;
        // Guarded by enabled so that absent or switched-off NFC never reaches the adapter; keep
        // enable and disable paired for the same activity.
        if(enabled)
            adapter.enableForegroundDispatch(activity, pendingIntent, techFilters, techLists);
    }

    public void disableForeground(Activity activity) {
        if(adapter == null)
            return;
        if(enabled)
            adapter.disableForegroundDispatch(activity);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getMessage() {
        return message;
    }

    public NfcAdapter getAdapter() {
        return adapter;
    }
}
