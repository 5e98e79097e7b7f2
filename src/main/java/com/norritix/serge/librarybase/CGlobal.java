/*
 * Gathers static helpers the app shares: the settings object, single preference values, dialogs,
 * file and folder work, permission and connectivity checks, and small view helpers. Whole settings
 * load and save through CSettings in mSettings. Single values go straight to the default
 * SharedPreferences with commit(), so they are on disk when the call returns. Every dialog is
 * built by one builder with the AlertDialogCustom theme, and the confirmation dialogs run their
 * action only on Yes.
 */
package com.norritix.serge.librarybase;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;

public class CGlobal
{
    private static final String TAG = "GLOBAL";

    /**
     * One instance shared by every caller; ResetDefault_ swaps its out values for defaults.
     */
    public static CSettings mSettings = new CSettings();
    public static final String[] asDebugValue = {"DEBUG_ALARM_RECEIVED", "DEBUG_LIGHT_ALARM", "DEBUG_SERVICE_STARTED"};
    public static String sPATH_STORAGE = "";

    // Loads the settings and the media folder at the start
    public static void LoadSettings(Context context)
    {
        mSettings.Load(context);
        CMedia.SetStoragePath(context);
    }

    public static void SaveSettings(Context context)
    {
        mSettings.Save(context);
    }

    private static SharedPreferences Prefs(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // true when the stored value changed
    public static boolean SaveParam(Context context, String key, int value)
    {
        SharedPreferences sp = Prefs(context);
        // The contains check matters because a missing key reads as the default 0; without it, a
        // first save of 0 would be skipped and never stored.
        if (sp.contains(key) && sp.getInt(key, 0) == value) return false;
        sp.edit().putInt(key, value).commit();
        return true;
    }

    public static boolean SaveParam(Context context, String key, String value)
    {
        SharedPreferences sp = Prefs(context);
        // A missing key reads as null, so any value counts as a change; value itself must be
        // non-null or equals() throws.
        if (value.equals(sp.getString(key, null))) return false;
        sp.edit().putString(key, value).commit();
        return true;
    }

    public static int GetParam(Context context, String key)
    {
        // A key never saved reads as 0.
        return Prefs(context).getInt(key, 0);
    }

    public static int ParseToInt(String s)
    {
        try
        {
            // trim() accepts padded text, so " 12 " gives 12; null, "" or "abc" throws inside and
            // gives 0.
            return Integer.parseInt(s.trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    // Counts a debug event under the key and keeps the time it last happened
    public static void IncrementDebugValueTime(Context context, String key)
    {
        SharedPreferences sp = Prefs(context);
        // The count and the time (milliseconds since the epoch, stored under key + "_TIME") go out
        // in one commit.
        sp.edit().putInt(key, sp.getInt(key, 0) + 1).putLong(key + "_TIME", System.currentTimeMillis()).commit();
    }

    public static void ToggleDebugMode(Context context)
    {
        // Any positive stored value counts as on and becomes 0; 0 or a missing key becomes 1.
        SaveParam(context, "DEBUG_MODE", GetParam(context, "DEBUG_MODE") > 0 ? 0 : 1);
    }

    private static AlertDialog.Builder Dialog(Context context)
    {
        // The ContextThemeWrapper gives every dialog the custom alert style.
        return new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
    }

    public static void MessageBox(Context context, int msg)
    {
        // The app's label serves as the title.
        MessageBoxSimple(context, GetAppName(context), context.getString(msg));
    }

    public static void MessageBox(Context context, int title, int msg)
    {
        MessageBoxSimple(context, context.getString(title), context.getString(msg));
    }

    public static void MessageBox(Context context, int title, String msg)
    {
        MessageBoxSimple(context, context.getString(title), msg);
    }

    public static void MessageBoxSimple(Context context, String title, String msg)
    {
        Dialog(context).setTitle(title).setMessage(msg).setPositiveButton(R.string.text_button_ok, null).show();
    }

    // Asks for a confirmation, then runs the action
    private static void Confirm(Context context, String title, final Runnable action)
    {
        // The No button has no listener, so it only closes the dialog; the action runs on the UI
        // thread, in the click handler.
        Dialog(context).setTitle(title).setMessage(R.string.text_default_dialog_body)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.text_button_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        action.run();
                    }
                })
                .setNegativeButton(R.string.text_button_no, null).show();
    }

    public static void ResetDefault_(final Context context, String title)
    {
        Confirm(context, title, new Runnable()
        {
            public void run()
            {
                // A fresh CValues holds the defaults; it is saved before the recreate, so the
                // defaults persist as well as being shown.
                mSettings.out = new CSettings.CValues();
                SaveSettings(context);
                if (context instanceof Activity) ((Activity) context).recreate();    // the tabs show the defaults
            }
        });
    }

    public static void DeleteFolder(Context context, final String path, String title)
    {
        Confirm(context, title, new Runnable()
        {
            public void run()
            {
                // path is final so the Runnable can read it when Yes is clicked.
                Delete(new File(path));
            }
        });
    }

    private static void Delete(File file)
    {
        // listFiles() is null for a plain file or an unreadable folder, which ends the recursion;
        // children go first because a folder must be empty before File.delete() removes it, and
        // failures are ignored.
        File[] aFiles = file.listFiles();
        if (aFiles != null) for (File f : aFiles) Delete(f);
        file.delete();
    }

    // Wires each view with id prefix+i (i = 0, 1, ...) to show the string prefix+i; bHtml: the strings are HTML
    public static void HelpButtons(Context context, View view, String prefix)
    {
        HelpButtons(context, view, prefix, false);
    }

    public static void HelpButtons(final Context context, View view, String prefix, final boolean bHtml)
    {
        // Scans prefix0, prefix1, ... and stops at the first index lacking either the id or the
        // string, so with help_2 missing, help_3 and later are never wired; an id absent from this
        // view only skips that index.
        for (int i = 0; ; i++)
        {
            int iId = context.getResources().getIdentifier(prefix + i, "id", context.getPackageName());
            final int iText = context.getResources().getIdentifier(prefix + i, "string", context.getPackageName());
            if (iId == 0 || iText == 0) break;
            View button = view.findViewById(iId);
            if (button == null) continue;
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The text is fetched at click time, from the captured string id.
                    String s = context.getString(iText);
                    Dialog(context).setTitle(R.string.text_info).setMessage(bHtml ? Html.fromHtml(s) : s)
                            .setPositiveButton(R.string.text_button_ok, null).show();
                }
            });
        }
    }

    public static boolean CheckAndGetPermissions(Context context, String[] asPermissions, int iRequestCode)
    {
        // Every permission is checked; a request is made only when the context is an Activity.
        boolean bGranted = true;
        for (String s : asPermissions)
            if (ContextCompat.checkSelfPermission(context, s) != PackageManager.PERMISSION_GRANTED) bGranted = false;
        if (!bGranted && context instanceof Activity)
            ActivityCompat.requestPermissions((Activity) context, asPermissions, iRequestCode);
        // false even after requesting, since the user's answer arrives later through the
        // Activity's permission result callback with iRequestCode.
        return bGranted;
    }

    // iState 4: Google Drive usable (network up, Wi-Fi when only Wi-Fi is set, a Google account present)
    public static boolean CheckState(Context context, int iState, boolean bMessage)
    {
        // Any iState other than 4 passes with no checks.
        int iMsg = 0;
        if (iState == 4)
        {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // The first failing condition picks the message, checked in this order: network, then
            // Wi-Fi-only setting, then Google account.
            if (info == null || !info.isConnected())
                iMsg = R.string.text_state_no_network;
            else if (mSettings.out.bOnliWifi && info.getType() != ConnectivityManager.TYPE_WIFI)
                iMsg = R.string.text_state_no_wifi;
            else if (AccountManager.get(context).getAccountsByType("com.google").length == 0)
                iMsg = R.string.text_state_no_account;
        }
        if (iMsg != 0 && bMessage) MessageBox(context, R.string.text_error, iMsg);
        return iMsg == 0;
    }

    public static String GetExternalSDCardPath(Context context)
    {
        // Spaces are removed from the app name, and the path ends with a separator, so "Demo App"
        // gives <external storage>/DemoApp/.
        return Environment.getExternalStorageDirectory().getPath() + File.separator
                + GetAppName(context).replace(" ", "") + File.separator;
    }

    public static boolean CheckStorageDir(String path)
    {
        File dir = new File(path);
        // true when the folder exists or was created; a plain file already at the path makes
        // mkdirs() fail, giving false.
        return dir.isDirectory() || dir.mkdirs();
    }

    // The name without ".ext" when it has that extension, else ""
    public static String GetMachtedFilenameWithoutExt(String name, String ext)
    {
        // ("track.wav", "wav") gives "track", while ("track.mp3", "wav") gives ""; the match is
        // case-sensitive.
        String sExt = "." + ext;
        return name.endsWith(sExt) ? name.substring(0, name.length() - sExt.length()) : "";
    }

    // The bytes of the file from iOffset on, or null
    public static byte[] LoadFile(String path, int iOffset)
    {
        File file = new File(path);
        try (FileInputStream in = new FileInputStream(file))
        {
            // The size is the file length minus iOffset; an offset past the end gives a negative
            // size, whose exception is caught and returns null.
            byte[] ab = new byte[(int) file.length() - iOffset];
            in.skip(iOffset);
            int n = 0;
            // read() may return fewer bytes than asked, so it loops until the buffer is full; an
            // early end of stream returns null.
            while (n < ab.length)
            {
                int r = in.read(ab, n, ab.length - n);
                if (r < 0) return null;
                n += r;
            }
            return ab;
        }
        catch (Exception e)
        {
            Log.i(TAG, "LoadFile: " + e);
            return null;
        }
    }

    // Internal storage of the app
    public static boolean SaveFile(Context context, String name, byte[] data)
    {
        // The file goes into the app's private files folder, replacing any file of that name.
        return SaveFile(new File(context.getFilesDir(), name).getPath(), data);
    }

    public static boolean SaveFile(String path, byte[] data)
    {
        // FileOutputStream replaces existing content; a missing parent folder throws and gives
        // false, and the stream is closed on both paths.
        try (FileOutputStream out = new FileOutputStream(path))
        {
            out.write(data);
            return true;
        }
        catch (IOException e)
        {
            Log.i(TAG, "SaveFile: " + e);
            return false;
        }
    }

    public static String GetSignificant(float f, int iDigits)
    {
        // new BigDecimal(float) throws on NaN or infinity, so those come back as their plain text.
        if (Float.isNaN(f) || Float.isInfinite(f)) return String.valueOf(f);
        // The float converts exactly, so 0.1f rounds to 3 digits as 0.100 and strips to "0.1";
        // 1234.5f with 2 digits rounds to 1.2E+3, which prints plain as "1200".
        return new BigDecimal(f).round(new MathContext(iDigits)).stripTrailingZeros().toPlainString();
    }

    public static void KeepAwake(Activity activity, boolean bAwake)
    {
        // A null activity is ignored, so callers without a window can pass null.
        if (activity == null) return;
        if (bAwake) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void Vibration(Context context, int iMs)
    {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A device with no vibrator service is skipped.
        if (vibrator != null) vibrator.vibrate(iMs);
    }

    public static boolean isServiceRunning_(Context context, Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name against each running service the system reports.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(info.service.getClassName())) return true;
        return false;
    }

    public static String GetAppName(Context context)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String GetAppVersion(Context context)
    {
        try
        {
            // Returns "" when the package lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }

    public static void CreateSpinner(Context context, Spinner spinner, int iArray)
    {
        CreateSpinner(context, spinner, context.getResources().getStringArray(iArray));
    }

    public static void CreateSpinner(Context context, Spinner spinner, String[] asItems)
    {
        // Uses the platform's simple item and dropdown layouts, with the items shown in array
        // order.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, asItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }
}
