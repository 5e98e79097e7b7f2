/*
 * Runs one Drive file command per Start on a new thread, using the Drive v3 REST paths. Run gets a
 * token for the first Google account and finds matching files through List, then saves, loads or
 * deletes them through Request. Results go through the static fields, so they hold only the latest
 * command's results. A caller should read them once the GOOGLE_DRIVE_RESULT broadcast arrives,
 * because iResult is set on the main thread just before that broadcast is sent. Run sets sBase and
 * sToken, and every Request of the same command reads them.
 */
package com.norritix.serge.librarybase;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// Google Drive v3 REST over HttpURLConnection, token from the device's Google account; one command per Start, in a thread,
// ended by the local broadcast GOOGLE_DRIVE_RESULT. The constructor's second argument is unused (null at every call).
public class CGoogleDrive
{
    private static final String TAG = "GOOGLE_DRIVE";
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive";
    /**
     * Suffix that Start(10) filters on and strips: a file named "a" plus this suffix is listed as
     * "a".
     */
    private static final String EXT = "." + CHeartRate.asEXT_HEART_RATE[0];
    private static final String BOUNDARY = "CGoogleDriveBoundary";

    public static String sFileList = "";    // Start(10): names without EXT, comma separated
    public static byte[] amByteData = null; // Start(11): loaded bytes
    public static String sData = null;      // Start(11): loaded file name
    public static int iResult = 0;          // 0 done, 2 failure, 3 not found, 4 no account, 5 connection suspended

    private final Context context;
    private String sBase, sToken;

    public CGoogleDrive(Context context, Object x)
    {
        this.context = context.getApplicationContext();
    }

    public void Start(int iCommand) { Start(iCommand, null, null); }
    public void Start(int iCommand, String sName) { Start(iCommand, sName, null); }

    // 9 save (replaces a file of that name), 10 list, 11 load, 12 delete
    public void Start(final int iCommand, final String sName, final byte[] abData)
    {
        // These are cleared before the thread starts, so a reader during the command sees empty
        // results and iResult 0 until the broadcast.
        sFileList = ""; amByteData = null; sData = null; iResult = 0;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Account and network calls block, so they run on this thread rather than the main
                // one.
                final int iRes = Run(iCommand, sName, abData);
                Log.i(TAG, "Start(" + iCommand + ", " + sName + "): " + iRes);
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Set on the main thread right before the broadcast, so a receiver of it
                        // reads this command's code.
                        iResult = iRes;
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("GOOGLE_DRIVE_RESULT"));
                    }
                });
            }
        }).start();
    }

    private int Run(int iCommand, String sName, byte[] abData)
    {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        // Code 4 when the device has no Google account; otherwise the first account is used.
        if (accounts.length == 0) return 4;
        // The GOOGLE_DRIVE_URL preference can replace the host; each Request path is appended to
        // it.
        sBase = PreferenceManager.getDefaultSharedPreferences(context).getString("GOOGLE_DRIVE_URL", "https://www.googleapis.com");
        try
        {
            sToken = AccountManager.get(context).blockingGetAuthToken(accounts[0], SCOPE, true);
            // A null token counts as failure, code 2.
            if (sToken == null) return 2;
            // Listing (10) asks for every untrashed file; the other commands ask only for
            // untrashed files named exactly sName.
            JSONArray files = List(iCommand == 10 ? null : sName);
            if (iCommand == 10)
            {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < files.length(); i++)
                {
                    String s = files.getJSONObject(i).getString("name");
                    if (!s.endsWith(EXT)) continue;
                    if (sb.length() > 0) sb.append(',');
                    sb.append(s.substring(0, s.length() - EXT.length()));
                }
                // No name with the suffix, or no files at all, gives 3 and leaves sFileList empty.
                if (sb.length() == 0) return 3;
                sFileList = sb.toString();
                return 0;
            }
            String sId = null;
            // For load, sId becomes the first match's id. For delete, every match is deleted and
            // sId ends as the last one. Either way it stays null when nothing matched.
            for (int i = 0; i < files.length(); i++)
            {
                sId = files.getJSONObject(i).getString("id");
                if (iCommand == 12) Request("DELETE", "/drive/v3/files/" + sId, null, null);
                else break;
            }
            switch (iCommand)
            {
                case 9:
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // Multipart body: a JSON part holding the name, then the raw bytes, each part
                    // opened by a boundary line. JSONObject.quote keeps quotes in the name valid
                    // JSON.
                    body.write(("--" + BOUNDARY + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n{\"name\":"
                            + JSONObject.quote(sName) + "}\r\n--" + BOUNDARY + "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                    body.write(abData);
                    body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
                    // A failing POST throws here, before the deletes below, so the old copies
                    // listed above are kept.
                    Request("POST", "/upload/drive/v3/files?uploadType=multipart", "multipart/related; boundary=" + BOUNDARY, body.toByteArray());
                    for (int i = 0; i < files.length(); i++)     // the old files of that name, once the new one is stored
                        Request("DELETE", "/drive/v3/files/" + files.getJSONObject(i).getString("id"), null, null);
                    return 0;
                case 11:
                    // 3 when no file has that name; amByteData and sData then stay null.
                    if (sId == null) return 3;
                    amByteData = Request("GET", "/drive/v3/files/" + sId + "?alt=media", null, null);
                    sData = sName;
                    return 0;
                case 12:
                    return sId == null ? 3 : 0;
            }
            // Any other command number is reported as failure.
            return 2;
        }
        catch (IOException e)
        {
            Log.i(TAG, "connection: " + e);
            // Only an IOException gives 5. HTTP errors thrown by Request and JSON errors reach the
            // next catch and give 2.
            return 5;
        }
        catch (Exception e)
        {
            Log.i(TAG, "failure: " + e);
            return 2;
        }
    }

    // Files not trashed, named s unless s is null
    private JSONArray List(String s) throws Exception
    {
        // Backslashes are doubled before quotes are escaped, so the quote's escape is not doubled
        // again: it's becomes name = 'it\'s' and trashed=false.
        String q = (s == null ? "" : "name = '" + s.replace("\\", "\\\\").replace("'", "\\'") + "' and ") + "trashed=false";
        // A single request returns at most 1000 files, each with only id and name; the query goes
        // URL-encoded into q.
        byte[] ab = Request("GET", "/drive/v3/files?pageSize=1000&fields=files(id,name)&q=" + URLEncoder.encode(q, "UTF-8"), null, null);
        // An answer without a files array throws, which Run reports as 2.
        return new JSONObject(new String(ab, "UTF-8")).getJSONArray("files");
    }

    // Answer body; an HTTP error status throws a RuntimeException (failure), a broken connection an IOException
    private byte[] Request(String sMethod, String sPath, String sType, byte[] abBody) throws IOException
    {
        HttpURLConnection con = (HttpURLConnection) new URL(sBase + sPath).openConnection();
        try
        {
            con.setRequestMethod(sMethod);
            con.setRequestProperty("Authorization", "Bearer " + sToken);
            // Only the upload sends a body, and its length is fixed before the stream opens.
            if (abBody != null)
            {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", sType);
                con.setFixedLengthStreamingMode(abBody.length);
                OutputStream out = con.getOutputStream();
                out.write(abBody);
                out.close();
            }
            int iCode = con.getResponseCode();
            if (iCode == 401) AccountManager.get(context).invalidateAuthToken("com.google", sToken);  // expired: the next Start gets a new one
            // Every status from 300 up throws, redirects included; Run turns this into code 2.
            if (iCode >= 300) throw new RuntimeException(sMethod + " " + sPath + ": HTTP " + iCode);
            ByteArrayOutputStream res = new ByteArrayOutputStream();
            InputStream in = con.getInputStream();
            byte[] ab = new byte[8192];
            // Copies the body in 8 KB chunks until read returns -1 at its end.
            for (int n; (n = in.read(ab)) > 0; ) res.write(ab, 0, n);
            in.close();
            return res.toByteArray();
        }
        finally
        {
            // Runs on success and on every throw, so the connection is released in both cases.
            con.disconnect();
        }
    }
}
