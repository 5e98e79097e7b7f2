/*
 * Keeps one background connection attempt per instance, plus static state that the service and the
 * tabs share: the connection result, the detector's reported settings and the outgoing frame.
 * Connect runs on its own thread and sets iResult. Write and ReadBytes act only once streams
 * exist, and any I/O error sets iResult to 2. Tabs change settings through SetTxParam, which
 * copies the reported settings into one shared frame and then patches single bytes, so several
 * changes made before a send go out together.
 */
package com.norritix.serge.librarybase;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

// Link to the RF detector: SPP socket to the first bonded device that accepts it; HeavyService polls it every tick.
// TX frame: header 43 D0 C2 73, then TX_SIZE bytes: 0..13 the detector's settings (as it last reported them, with the
// tabs' changes), 14 a one-shot command, 15 the data request; the header alone (a poll) until the detector has answered.
public class CBluetooth
{
    private static final String TAG = "BLUETOOTH";
    /**
     * This is the standard Serial Port Profile UUID, so a device is picked by offering that
     * service, not by its name.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final byte[] aHEADER = new byte[] {0x43, (byte) 0xD0, (byte) 0xC2, 0x73};
    /**
     * This is the payload after the header, so a full frame is 4 + 16 = 20 bytes.
     */
    private static final int TX_SIZE = 16;
    private static final int TX_COMMAND = 14;
    private static final int UPDATE_LOCK = 3;         // ticks the tabs keep a just-sent value

    /**
     * It is volatile because the connect thread writes it and other threads read it.
     */
    public static volatile int iResult = 0;           // 0 connecting, 1 connected, 2 failed
    public static int[] aRxParam = new int[40];
    /**
     * Holds the header alone until SetTxParam() finds that the detector has answered (iCntOK > 0).
     */
    public static byte[] aTxParam = aHEADER;
    public static int iCntParam = 0;                  // changes since the last write
    public static boolean bSend = false;              // aTxParam holds changes to send
    public static int iCntUpdateLock = 0;
    public static int iCurrentBufSize = 0;
    public static int iCntError = 0;
    public static int iCntLostConnection = 0;
    public static int iCntOK = 0;
    public static int iSizeSpectrum = 0;
    public static int iSizeOsc = 0;
    public static int[] aiSpectrum = null;
    public static int[] aiOsc = null;

    /**
     * Reused for every frame; aTxParam points at this array rather than at a copy, so a byte
     * patched after SetTxParam() shows in aTxParam at once.
     */
    private static final byte[] aTxFrame = new byte[aHEADER.length + TX_SIZE];
    /**
     * Set before connect() so that Close() on another thread can close it; closing a
     * BluetoothSocket aborts a blocking connect(), which ends the attempt.
     */
    private volatile BluetoothSocket mSocket = null;
    private volatile InputStream mIn = null;
    private volatile OutputStream mOut = null;
    private volatile boolean bStop = false;
    private Thread mThread = null;

    public CBluetooth()
    {
        Connect();
    }

    // Frame of the settings as reported (kept as sent while the update lock runs)
    public static void SetTxParam()
    {
        System.arraycopy(aHEADER, 0, aTxFrame, 0, aHEADER.length);
        // While the lock counts down, bytes 0..13 keep the values last written into the frame
        // instead of the detector's possibly older report.
        if(iCntUpdateLock == 0)
        {
            for(int i = 0; i < TX_COMMAND; i++)
            {
                aTxFrame[aHEADER.length + i] = (byte) aRxParam[i];
            }
        }
        // The one-shot command is cleared on every rebuild, so it goes out only in the frame where
        // it was set; byte 15 is left as it was.
        aTxFrame[aHEADER.length + TX_COMMAND] = 0;
        aTxParam = iCntOK > 0 ? aTxFrame : aHEADER;
    }

    public static void SetTxParam(int index, int value)
    {
        // Rebuilds only for the first change since the last send; later changes patch the same
        // frame, so none of them is lost.
        if(!bSend)
        {
            SetTxParam();
        }
        // index is a payload offset (0..15); the byte cast keeps the low 8 bits, so a value of 300
        // goes out as 44.
        aTxFrame[aHEADER.length + index] = (byte) value;
        iCntParam++;
        bSend = true;
    }

    public static boolean SetTxParam(Context context, int index, int value)
    {
        return SetTxParam(context, index, value, false);
    }

    // lock: the tabs show the sent value, not the detector's older one, for UPDATE_LOCK ticks
    public static boolean SetTxParam(Context context, int index, int value, boolean lock)
    {
        // Refuses while not connected or before the first answer, since there is no report yet to
        // build the frame from; the false result lets the caller restore its control.
        if(iResult != 1 || iCntOK == 0)
        {
            CGlobal.MessageBox(context, R.string.text_jammer_no_connection);
            return false;
        }
        SetTxParam(index, value);
        if(lock)
        {
            iCntUpdateLock = UPDATE_LOCK;
        }
        return true;
    }

    public void Connect()
    {
        // A running attempt is left alone rather than restarted.
        if(mThread != null && mThread.isAlive())
        {
            return;
        }
        // Close() drops any earlier link and sets bStop; the flag is then cleared so the new
        // thread runs.
        Close();
        bStop = false;
        iResult = 0;
        mThread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // getDefaultAdapter() returns null on a device without Bluetooth; the
                    // resulting exception is caught below and ends in iResult 2.
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    adapter.cancelDiscovery();
                    // Bonded devices are tried in turn, and the first that accepts the SPP socket
                    // wins.
                    for(BluetoothDevice device : adapter.getBondedDevices())
                    {
                        if(bStop)
                        {
                            return;
                        }
                        BluetoothSocket socket = null;
                        try
                        {
                            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                            mSocket = socket;
                            socket.connect();
                            // A Close() can arrive while connect() is still succeeding; the socket
                            // is then dropped and iResult stays 0.
                            if(bStop)
                            {
                                CloseSocket(socket);
                                return;
                            }
                            mIn = socket.getInputStream();
                            mOut = socket.getOutputStream();
                            Log.i(TAG, "Connected: " + device.getName());
                            iResult = 1;
                            return;
                        }
                        catch(IOException e)
                        {
                            // On failure this socket is closed (it is null if creation threw) and
                            // the next device is tried.
                            CloseSocket(socket);
                        }
                    }
                }
                catch(Exception e)
                {
                    Log.i(TAG, "No adapter: " + e);
                }
                // Reached only when no bonded device accepted or the adapter failed; a stop
                // returns earlier and leaves iResult at 0.
                iResult = 2;
            }
        };
        mThread.start();
    }

    public void Write(byte[] data)
    {
        if(mOut == null)
        {
            return;
        }
        try
        {
            mOut.write(data);
        }
        catch(IOException e)
        {
            iResult = 2;
        }
    }

    // What has arrived, or null
    public byte[] ReadBytes()
    {
        if(mIn == null)
        {
            return null;
        }
        try
        {
            // available() keeps this from blocking, so a tick with no data returns null at once.
            int n = mIn.available();
            if(n <= 0)
            {
                return null;
            }
            byte[] buf = new byte[n];
            n = mIn.read(buf);
            // The copy trims the buffer to the bytes actually read.
            return n > 0 ? Arrays.copyOf(buf, n) : null;
        }
        catch(IOException e)
        {
            iResult = 2;
            return null;
        }
    }

    public void Close()
    {
        bStop = true;
        // The streams are nulled before the socket closes, so Write and ReadBytes return early
        // instead of using a closed socket.
        mIn = null;
        mOut = null;
        CloseSocket(mSocket);
        mSocket = null;
    }

    private void CloseSocket(BluetoothSocket socket)
    {
        if(socket != null)
        {
            try
            {
                socket.close();
            }
            catch(IOException e)
            {
                Log.i(TAG, "Close: " + e);
            }
        }
    }
}
