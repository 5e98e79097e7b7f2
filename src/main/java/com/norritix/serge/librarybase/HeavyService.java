/*
 * Runs a started detector service: a CTimer calls Update on every tick, and Update polls the audio
 * recorder, the cell radio through TelephonyManager and a phone state listener, and a Bluetooth
 * link. Replies from the Bluetooth link are parsed byte by byte into CBluetooth's static arrays.
 * Alarm bits collect in the static iAlarm field, which the audio receiver, the phone listener and
 * the Bluetooth parser all write. Vibration turns those bits into a notification and a vibration.
 * onStartCommand dispatches intent actions, but only a start, or a null intent, runs Start; any
 * other action reaching a service that is not running stops it. Which detectors run is chosen by
 * whether given keys exist in the default shared preferences.
 */
package com.norritix.serge.librarybase;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

public class HeavyService extends Service
{
	/**
	 * Intent actions read by onStartCommand; every one except ACTION_START_SERVICE_BACKGROUND is
	 * acted on only while bRunning is true.
	 */
	public static final String ACTION_START_SERVICE_BACKGROUND	= "ACTION_START_SERVICE_BACKGROUND";
	public static final String ACTION_BACKGROUND_ON				= "ACTION_BACKGROUND_ON";
	public static final String ACTION_BACKGROUND_OFF			= "ACTION_BACKGROUND_OFF";
	public static final String ACTION_VIBRATION_OFF				= "ACTION_VIBRATION_OFF";
	public static final String ACTION_RESTART_TIMER_FOREGROUND	= "ACTION_RESTART_TIMER_FOREGROUND";
	public static final String ACTION_RESTART_TIMER_BACKGROUND	= "ACTION_RESTART_TIMER_BACKGROUND";
	public static final String ACTION_NOTIFICATION_CLEAR		= "ACTION_NOTIFICATION_CLEAR";
	public static final String ACTION_RESTART_AUDIO				= "ACTION_RESTART_AUDIO";
	public static final String ACTION_STOP_SERVICE				= "ACTION_STOP_SERVICE";

	/**
	 * Bits of iAlarm; Vibration tests the four RF bits together through 0x0F, the audio receiver
	 * sets US_ALARM_MASK, and CheckNewConnect sets CONNECTION_ALARM_MASK.
	 */
	public static final int RF_ALARM_MASK_GSM					= 0x01;
	public static final int RF_ALARM_MASK_GPS					= 0x02;
	public static final int RF_ALARM_MASK_MAG					= 0x04;
	public static final int RF_ALARM_MASK_PULSE					= 0x08;
	public static final int US_ALARM_MASK						= 0x10;
	public static final int CONNECTION_ALARM_MASK				= 0x20;

	/**
	 * Service-state bits that onServiceStateChanged puts into iNoAlarm or iAlarm;
	 * STATE_UKNOWN_MASK (0x60) shares its bits with STATE_OUT_OF_SERVICE_MASK and
	 * CONNECTION_ALARM_MASK, so testing either of those bits also matches an unknown state.
	 */
	public static final int STATE_POWER_OFF_MASK				= 0x01;
	public static final int STATE_IN_SERVICE_MASK				= 0x02;
	public static final int STATE_NO_SIM_CARD_MASK				= 0x04;
	public static final int STATE_UKNOWN_MASK					= 0x60;
	public static final int STATE_OUT_OF_SERVICE_MASK			= 0x40;
    public static final int STATE_EMERGENCY_ONLY_MASK			= 0x80;


    /**
     * Static state shared with other classes: iCntTick counts timer ticks, iAlarm and iNoAlarm
     * hold the bits above, and iLevel is written by Update and the phone listener and compared
     * with a threshold by the audio receiver.
     */
    public static int iCntTick = 0;
    public static int iAlarm = 0;
    public static int iNoAlarm = 0;
	public static int iLevel = 0;

	/**
	 * Tick periods in milliseconds, used when the speed preferences are absent.
	 */
	private static final int	iUPDATE_TIME_BACKGROUND_DEFAULT = 10000;
	private static final int	iUPDATE_TIME_FOREGROUND_DEFAULT = 1000;
	static final int 			ALARM_PERIOD					= 1800;
	static final int 			AWAKE_MODE						= 7;

	/**
	 * Codes stored in iCellType; Update resets it to CELL_UNKOWN_TYPE before each cell scan.
	 */
	public static final int CELL_UNKOWN_TYPE = 0;
	public static final int CELL_GSM_TYPE = 1;
	public static final int CELL_CDMA_TYPE = 2;
	public static final int CELL_WCDMA_TYPE = 3;
	public static final int CELL_LTE_TYPE = 4;

	public static int iCellType = CELL_UNKOWN_TYPE;

	private Context context;
	private final String		TAG								= "HEAVY_SERVICE";
	private final int			CNT_ERROR_MAX 					= 7;	//reconnect every 7 seconds
	private final int			MAX_TIME_LOST_CONNECTION_ALARM	= 14;	//lost connection counter resets after 14 seconds
	private static final int MAX_ERROR_TO_AVOID_CALIBRATION_ALARM = 6;	//seconds without data before the connection alarm

    private CTimer				mTimer					= null;
    private CPhoneStateListener	mPhoneStateListener;
    private TelephonyManager	mTelephonyManager;
    private CBluetooth			mBluetooth						= null;
    private CAudio 				mAudio 							= null;
    private boolean				bRunning						= false;
    /**
     * Parser state kept between ticks so a Bluetooth frame can span several reads: iStage is the
     * header stage 0 to 9, iCnt counts bytes since the header, iSizeParam is the parameter block
     * size, and bValid marks a header whose sizes fit the buffers.
     */
    private int					iStage							= 0;
    private int 				iCnt							= 0;
    private int 				iSizeParam						= 0;
    private int 				iUpdateTime						= iUPDATE_TIME_FOREGROUND_DEFAULT;
    private boolean				bValid							= false;
    private boolean				bVibrationEnable				= true;
    private boolean 			bBackgroundMode					= false;
    final int					NOTIFICATION_ID1				= 34512; //any unique int value
    final int					NOTIFICATION_ID2				= 65123; //any unique int value
    /**
     * Payload buffer; bytes past SIZE_RX are still counted in iCnt but not stored.
     */
    private byte[]				aRx								= new byte[1000];
    final int             		SIZE_RX							= aRx.length;
    /**
     * Header bytes, matched in this order by parser stages 0 to 3.
     */
    final byte					BT_CODE1						= 0x43;
    final byte					BT_CODE2						= (byte)0xD0;
    final byte					BT_CODE3						= (byte)0xC2;
    final byte					BT_CODE4						= 0x73;
    private PowerManager.WakeLock mWakeLock						= null;

	@Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        Log.i(TAG, "The new HeavyService was Created");
		// Every later call reads preferences and broadcasts through this application context, so
		// it is set before anything else runs.
		context = getApplicationContext();
		super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "HeavyService Destroyed: bRunning - " + bRunning);
        // Teardown runs only when Start ran; the timer is nulled before audio and Bluetooth are
        // closed, because Update returns early on a null mTimer.
        if(bRunning)
        {
			bRunning = false;
			LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
            if(mTimer != null)
            {
                mTimer.stopTimer();
                mTimer = null;
            }
            if(mAudio != null)
            {
                mAudio.closeRecorder();
            }
            if(mBluetooth != null)
            {
                mBluetooth.Close();
            }
            if(mTelephonyManager != null)
            {
                // Detaches the listener that Update re-registers on every tick.
                mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

			// Same key test as Start's; Start also required BACKGROUND > 0 before it called
			// CAlarmManager.start.
			if(sp.contains("JAMMER_DETECTOR") || sp.contains("JAMMER_US_DETECTOR_BLUETOOTH") || sp.contains("ULTRASOUND_DETECTOR"))
			{
				CAlarmManager.stop(context);
			}
			if(mWakeLock != null)	// held since Start(), whatever mode the keys name by now
			{
				mWakeLock.release();
			}

			// Cancels both the alarm notification (ID1) and the foreground notification (ID2).
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(NOTIFICATION_ID1);
			notificationManager.cancel(NOTIFICATION_ID2);
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// A sticky service that the system restarts gets a null intent, and that restart is
		// treated as a foreground start.
		if(intent == null || intent.getAction() == null)
		{
			bBackgroundMode = false;
			iUpdateTime = sp.getInt("FOREGROUND_SPEED_MSEC", iUPDATE_TIME_FOREGROUND_DEFAULT);
			Start();
		}
		else
		{
			String s = intent.getAction();
			// Also accepted while already running; Start then only rebuilds the timer with the
			// background period.
			if(s.equals(ACTION_START_SERVICE_BACKGROUND))
			{
				Log.i(TAG, ACTION_START_SERVICE_BACKGROUND);
				bBackgroundMode = true;
				iUpdateTime = sp.getInt("BACKGROUND_SPEED_MSEC", iUPDATE_TIME_BACKGROUND_DEFAULT);
				Start();
			}
			else if(bRunning)
			{
				if(s.equals(ACTION_BACKGROUND_ON))
				{
					Log.i(TAG, ACTION_BACKGROUND_ON);
					// Only posts the foreground notification; it leaves bBackgroundMode and the
					// tick period as they are.
					ForegroundNotification(1, context.getString(R.string.text_jammer_foreground));
				}
				else if(s.equals(ACTION_BACKGROUND_OFF))
				{
					Log.i(TAG, ACTION_BACKGROUND_OFF);
					bBackgroundMode = false;
					stopForeground(true);
				}
				else if(s.equals(ACTION_VIBRATION_OFF))
				{
					Log.i(TAG, ACTION_VIBRATION_OFF);
					bVibrationEnable = false;
				}
				else if(s.equals(ACTION_NOTIFICATION_CLEAR))
				{
					Log.i(TAG, "ACTION_NOTOFICATION_CLEAR");

					NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					nManager.cancel(NOTIFICATION_ID1);
				}
				else if(s.equals(ACTION_RESTART_TIMER_FOREGROUND))
				{
					Log.i(TAG, ACTION_RESTART_TIMER_FOREGROUND + ": ");
					bBackgroundMode = false;
					// The analyzer period is the sum of two resource array entries picked by
					// stored indexes, e.g. entries of 500 and 200 give a 700 ms tick.
					if(sp.contains("AUDIO_ANALYZER"))
					{
						int[] array = getResources().getIntArray(R.array.integer_update_rate);
						iUpdateTime = array[sp.getInt("UPDATE_RATE", 0)];
						array = getResources().getIntArray(R.array.integer_pulse_duration);
						iUpdateTime += array[sp.getInt("PULSE_DURATION", 0)];
					}
					else
					{
						iUpdateTime = sp.getInt("FOREGROUND_SPEED_MSEC", iUPDATE_TIME_FOREGROUND_DEFAULT);
					}
					// Stop then start is needed because ChangeTimer(true) builds a new CTimer, and
					// so reads iUpdateTime, only when mTimer is null.
					ChangeTimer(false);
					ChangeTimer(true);
				}
				else if(s.equals(ACTION_RESTART_TIMER_BACKGROUND))
				{
					Log.i(TAG, ACTION_RESTART_TIMER_BACKGROUND + ": ");
					bBackgroundMode = true;
					if(sp.contains("JAMMER_US_DETECTOR_BLUETOOTH"))
					{
						// SetTxParam(15, 0) is sent only when the last Bluetooth read was over 100
						// bytes.
						if(CBluetooth.iCurrentBufSize > 100)
						{
							CBluetooth.SetTxParam(15, 0);
						}
					}
					iUpdateTime = sp.getInt("BACKGROUND_SPEED_MSEC", iUPDATE_TIME_BACKGROUND_DEFAULT);
					ChangeTimer(false);
					ChangeTimer(true);
				}
				else if(s.equals(ACTION_RESTART_AUDIO))
				{
					Log.i(TAG, ACTION_RESTART_AUDIO + ": ");
					StartAudio();
				}
				else if(s.equals(ACTION_STOP_SERVICE))
				{
					Log.i(TAG, ACTION_STOP_SERVICE);
					StopService();
				}
			}
			else
			{
				//Force Stop
				Log.i(TAG, "stopSelf ACTION: " + s);
				// A command such as a notification action delivered to a fresh instance stops the
				// service instead of starting detectors.
				stopSelf();
			}
		}
		// Asks the system to recreate the service after its process is killed, which leads to the
		// null-intent branch above.
		return START_STICKY;
	}

	/**
	 * Setup happens once, guarded by bRunning, but every call rebuilds the timer so a new
	 * iUpdateTime takes effect.
	 */
	private void Start()
	{
		Log.i(TAG, "START_SERVICE: bRunning - " + bRunning);
		if(!bRunning)
		{
			bRunning = true;
			// One receiver is registered for both actions; its onReceive acts only on
			// AUDIO_DATA_READY.
			LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, new IntentFilter("HeavyService.AUDIO_DATA_READY"));
			LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, new IntentFilter("HeavyService.AUDIO_DATA_ERROR"));

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			if(sp.contains("JAMMER_DETECTOR") || sp.contains("JAMMER_US_DETECTOR_BLUETOOTH") || sp.contains("ULTRASOUND_DETECTOR"))
			{
				// Foreground notification, CAlarmManager and a partial wake lock are used only
				// when a detector key exists and BACKGROUND is above 0.
				if(sp.getInt("BACKGROUND", 0) > 0)
				{
					ForegroundNotification(1, context.getString(R.string.text_jammer_foreground));
					CAlarmManager.start(context);
					mWakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
					mWakeLock.acquire();
				}
			}
			// The Bluetooth object is created once and kept for the life of the service.
			if(sp.contains("JAMMER_US_DETECTOR_BLUETOOTH") && mBluetooth == null)
			{
				mBluetooth = new CBluetooth();
			}

			StartAudio();

			if(sp.contains("JAMMER_DETECTOR"))
			{
				// The listener is only created here; Update registers it with the mask it picks on
				// each tick.
				mPhoneStateListener = new CPhoneStateListener();
				mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			}
		}
		ChangeTimer(false);
		ChangeTimer(true);
	}

	/**
	 * Any previous recorder is closed before a new CAudio is built, so repeated
	 * ACTION_RESTART_AUDIO does not stack recorders; CAudio.iDIV is taken from the sensitivity
	 * array, at index 2 by default.
	 */
	private void StartAudio()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if(sp.contains("ULTRASOUND_DETECTOR") || sp.contains("AUDIO_ANALYZER") || sp.contains("JAMMER_US_DETECTOR_BLUETOOTH"))
		{
			if(mAudio != null)
			{
				mAudio.closeRecorder();
			}
			int[] array = getResources().getIntArray(R.array.integer_sensitivity);
			CAudio.iDIV = array[sp.getInt("SENSITIVITY", 2)];
			mAudio = new CAudio(context, true);
		}
	}

	/**
	 * Runs on every timer tick; the analyzer mode excludes the jammer and Bluetooth work below.
	 */
	private void Update()
	{
		if(mTimer == null)
		{
			return;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if(sp.contains("AUDIO_ANALYZER"))
		{
			// In analyzer mode mAudio is used without a null test; StartAudio builds it whenever
			// AUDIO_ANALYZER is set.
			if(mAudio.iResult == 1)
			{
				mAudio.GetSamples();
				mAudio.PlayOutputSignal();
			}
		}
		else
		{
			if(mAudio != null && mAudio.iResult == 1)
			{
				//Get recorded data from audio
				mAudio.GetSamples();
			}

			if(sp.contains("JAMMER_DETECTOR"))
			{
				int level = 0;
				iCellType = CELL_UNKOWN_TYPE;
				// The cell scan runs only in foreground, on API 17 or later, and with coarse
				// location granted; a later registered cell overwrites the level and type of an
				// earlier one.
				if(!bBackgroundMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && CGlobal.CheckAndGetPermissions(context, new String[] {	Manifest.permission.ACCESS_COARSE_LOCATION}, 0))
				{
					List<CellInfo> cellInfos = mTelephonyManager.getAllCellInfo();
					if(cellInfos != null)
					{
						for(int i = 0; i < cellInfos.size(); i++)
						{
							if(cellInfos.get(i).isRegistered())
							{
								if(cellInfos.get(i) instanceof CellInfoWcdma)
								{
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
									{
										CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfos.get(i);
										CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
										level = cellSignalStrengthWcdma.getDbm();
										iCellType = CELL_WCDMA_TYPE;
									}
								}
								else if(cellInfos.get(i) instanceof CellInfoCdma)
								{
									CellInfoCdma cellInfocdma = (CellInfoCdma)cellInfos.get(i);
									CellSignalStrengthCdma cellSignalStrengthCdma = cellInfocdma.getCellSignalStrength();
									level = cellSignalStrengthCdma.getDbm();
									iCellType = CELL_CDMA_TYPE;
								}
								else if(cellInfos.get(i) instanceof CellInfoGsm)
								{
									// A GSM cell sets only the type, so level stays 0 unless
									// another registered cell supplied it.
									iCellType = CELL_GSM_TYPE;
								}
								else if(cellInfos.get(i) instanceof CellInfoLte)
								{
									CellInfoLte cellInfoLte = (CellInfoLte)cellInfos.get(i);
									CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
									level = cellSignalStrengthLte.getDbm();
									iCellType = CELL_LTE_TYPE;
								}
							}
						}
					}
				}

				try
				{
					// When a dBm level came from CellInfo, or in background, only service state is
					// watched and iLevel takes that level; otherwise signal strengths are watched
					// too, and onSignalStrengthsChanged sets iLevel. Any exception from listen is
					// ignored.
					if(bBackgroundMode || level != 0)
					{
						mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
						iLevel = level;
					}
					else
					{
						mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
					}
				}
				catch (Exception e)
				{
				}
			}

			if(mBluetooth != null)
			{
				// Only iResult 1 leads to a write and read; 2 counts a failure through
				// CheckNewConnect; other values only log.
				if(CBluetooth.iResult != 1)
				{
					Log.i(TAG, "NO BLUETOOTH YET: " + CBluetooth.iCntError);
					if(CBluetooth.iResult == 2)
					{
						CheckNewConnect();
					}
				}
				else
				{
					// Unless bSend was set elsewhere, SetTxParam refills aTxParam; clearing bSend
					// after use means a later tick refills again unless it is set anew.
					if(!CBluetooth.bSend)
					{
						CBluetooth.SetTxParam();
					}
					CBluetooth.bSend = false;
					mBluetooth.Write(CBluetooth.aTxParam);
					CBluetooth.iCntParam = 0;
					// A null read counts as a failure and resets the reported buffer size to 0.
					byte[] buf = mBluetooth.ReadBytes();
					if(buf == null)
					{
						CBluetooth.iCurrentBufSize = 0;
						Log.i(TAG, "NO READ DATA: " + CBluetooth.iCntError);
						CheckNewConnect();
					}
					else
					{
						// A good read clears the error and lost-connection counters; iCntOK > 0
						// later tells CheckNewConnect that the link has worked before.
						CBluetooth.iCurrentBufSize = buf.length;
						Log.i(TAG, "READ DATA: " + CBluetooth.iCurrentBufSize);
						CBluetooth.iCntError = 0;
						CBluetooth.iCntLostConnection = 0;
						CBluetooth.iCntOK ++;
						// Frame layout: the four header bytes, then three 16-bit big-endian sizes
						// (parameters, spectrum, oscillogram), then the payload in that order. For
						// example, size bytes 00 14 00 40 00 00 give 20, 64 and 0, and the frame
						// completes after 84 payload bytes.
						for(byte data: buf)
						{
							if (iCnt < SIZE_RX)
							{
								aRx[iCnt] = data;
							}
							iCnt++;
							// The completion test runs before the parser switch, so the byte that
							// finishes the frame is stored and counted first; bValid is cleared so
							// each header yields one frame.
							if(iCnt >= CBluetooth.iSizeOsc + CBluetooth.iSizeSpectrum + iSizeParam && bValid)
							{
								bValid = false;
								Log.i(TAG, "bReady=TRUE: " + iCntTick + ":" + iSizeParam + " " + CBluetooth.iSizeSpectrum + " " + CBluetooth.iSizeOsc);
								for(int i = 0; i < iSizeParam; i++)
								{
									CBluetooth.aRxParam[i] = aRx[i] & 0xFF;
								}
								// iAlarm is replaced by parameter byte 18, which drops bits set
								// elsewhere, such as CONNECTION_ALARM_MASK.
								iAlarm = CBluetooth.aRxParam[18];
								if(CBluetooth.iSizeSpectrum > 0)
								{
									// Each frame gets fresh arrays, so readers holding the
									// previous arrays do not see them change.
									CBluetooth.aiSpectrum = new int[CBluetooth.iSizeSpectrum];
									for(int i = 0; i < CBluetooth.iSizeSpectrum; i++)
									{
										CBluetooth.aiSpectrum[i] = aRx[iSizeParam + i] & 0xFF;
									}
								}
								if(CBluetooth.iSizeOsc > 0)
								{
									CBluetooth.aiOsc = new int[CBluetooth.iSizeOsc];
									for(int i = 0; i < CBluetooth.iSizeOsc; i++)
									{
										CBluetooth.aiOsc[i] = aRx[iSizeParam + CBluetooth.iSizeSpectrum + i] & 0xFF;
									}
								}
							}
							switch(iStage)
							{
								case 0:
									if(data == BT_CODE1)
									{
										iStage ++;
									}
									break;
								case 1:
									if(data == BT_CODE2)
									{
										iStage ++;
									}
									else
									{
										// A mismatch restarts matching, but a byte equal to
										// BT_CODE1 counts as a new first header byte, so a header
										// right after a partial match is still found.
										iStage = data == BT_CODE1 ? 1 : 0;
									}
									break;
								case 2:
									if(data == BT_CODE3)
									{
										iStage ++;
									}
									else
									{
										iStage = data == BT_CODE1 ? 1 : 0;
									}
									break;
								case 3:
									if(data == BT_CODE4)
									{
										iStage ++;
									}
									else
									{
										iStage = data == BT_CODE1 ? 1 : 0;
									}
									break;
								case 4:
									// High byte first; stage 5 ORs in the low byte.
									iSizeParam = data & 0xFF;
									iSizeParam <<= 8;
									iStage ++;
									break;
								case 5:
									iSizeParam |= data & 0xFF;
									iStage ++;
									break;
								case 6:
									CBluetooth.iSizeSpectrum = data & 0xFF;
									CBluetooth.iSizeSpectrum <<= 8;
									iStage ++;
									break;
								case 7:
									CBluetooth.iSizeSpectrum |= data & 0xFF;
									iStage ++;
									break;
								case 8:
									CBluetooth.iSizeOsc = data & 0xFF;
									CBluetooth.iSizeOsc <<= 8;
									iStage ++;
									break;
								case 9:
									CBluetooth.iSizeOsc |= data & 0xFF;
									// The frame is used only if the parameter block fits aRxParam
									// and the whole payload fits aRx; otherwise bValid stays false
									// and the parser waits for the next header. iCnt restarts at
									// 0, so the next byte is payload index 0.
									bValid = iSizeParam <= CBluetooth.aRxParam.length
											&& iSizeParam + CBluetooth.iSizeSpectrum + CBluetooth.iSizeOsc <= SIZE_RX;
									iCnt = 0;
									iStage = 0;
									break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Tells the activity to finish and stops the service, whose onDestroy then releases
	 * everything.
	 */
	private void StopService()
	{
		stopForeground(true);
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MainActivity.FINISH_ACTIVITY"));
		stopSelf();
	}

	/**
	 * Counters are ticks times whole seconds per tick; iUpdateTime / 1000 is integer division, so
	 * a period under 1000 ms makes every product 0. Once iCntOK > 0 and the lost counter is
	 * running, both increments apply. At 1000 ms the counter goes 1, 3, 5, 7 over four failed
	 * ticks, and the fourth sets the alarm because 7 > 6.
	 */
	private void CheckNewConnect()
	{
		Log.i(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! iCntError++");
		CBluetooth.iCntError ++;
		if(CBluetooth.iCntLostConnection > 0)
		{
			CBluetooth.iCntLostConnection ++;
			if(CBluetooth.iCntLostConnection * (iUpdateTime / 1000) > MAX_TIME_LOST_CONNECTION_ALARM)
			{
				CBluetooth.iCntLostConnection = 0;
			}
		}
		if(CBluetooth.iCntOK > 0)
		{
			CBluetooth.iCntLostConnection ++;
		}

		// The connection bit follows the lost counter on every failed tick: set above 6 seconds,
		// cleared otherwise.
		if(CBluetooth.iCntLostConnection * (iUpdateTime / 1000) > MAX_ERROR_TO_AVOID_CALIBRATION_ALARM)
		{
			iAlarm |= CONNECTION_ALARM_MASK;
		}
		else
		{
			iAlarm &= ~CONNECTION_ALARM_MASK;
		}
		// At least two failures are needed even when one tick lasts over 7 seconds; at 1000 ms the
		// eighth error reconnects, and clearing iCntOK stops the second increment above.
		if(CBluetooth.iCntError > 1 && CBluetooth.iCntError * (iUpdateTime / 1000) > CNT_ERROR_MAX)
		{
			CBluetooth.iCntOK = 0;
			CBluetooth.iCntError = 0;
			Log.i(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!ANOTHER TRY TO CONNECT!!!");
			mBluetooth.Connect();
		}
	}

	/**
	 * Builds the alarm text from iAlarm and notifies and vibrates when any bit is set; the three
	 * 100 ms pulses with two sleeps hold the calling thread for about 200 ms.
	 */
	private void Vibration()
	{
		String strNotification = "";
		if((iAlarm & 0x0F) > 0)
		{
			strNotification += context.getString(R.string.text_jammer_rf_detector) + " - " + context.getString(R.string.text_jammer_alarm);
		}
		if((iAlarm & US_ALARM_MASK) > 0)
		{
			strNotification += context.getString(R.string.text_jammer_us_detector) + " - " + context.getString(R.string.text_jammer_alarm);
		}
		if((iAlarm & CONNECTION_ALARM_MASK) > 0)
		{
			strNotification += context.getString(R.string.text_jammer_lost_connection) + " - " + context.getString(R.string.text_jammer_alarm);
		}
		// 0xE0 covers the service-state bits and also CONNECTION_ALARM_MASK, so a lost connection
		// adds this text as well.
		if((iAlarm & 0xE0) > 0)
		{
			strNotification += context.getString(R.string.text_jammer_alarm);
		}

		if(iAlarm > 0)
		{
			Log.i(TAG, "iAlarm: " + iAlarm);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			if(sp.getInt("BACKGROUND", 0) > 0)
			{
				ForegroundNotification(0, strNotification);
			}
			if(sp.getInt("VIBRATION", 0) != 0 && bVibrationEnable)
			{
				CGlobal.Vibration(context, 100);
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				CGlobal.Vibration(context, 100);
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				CGlobal.Vibration(context, 100);
			}
		}
		else
		{
			// With no alarm, the alarm notification is removed only if vibration had been turned
			// off, and vibration is turned back on so ACTION_VIBRATION_OFF lasts only until an
			// alarm-free pass.
			if(!bVibrationEnable)
			{
				NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				nManager.cancel(NOTIFICATION_ID1);
			}
			bVibrationEnable = true;
		}
	}

	/**
	 * A positive iID makes the foreground notification with an exit action under NOTIFICATION_ID2;
	 * otherwise it posts the alarm notification with vibration-off and clear actions under
	 * NOTIFICATION_ID1.
	 */
	private void ForegroundNotification(int iID, String message)
	{
		Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		PendingIntent actionPendingIntent1 = null;
		PendingIntent actionPendingIntent2 = null;
		NotificationManager mNotificationManager;
		String icon = "ic_launcher";

		if(iID > 0)
		{
			// The service PendingIntents all use request code 0 but differ by action, so they stay
			// distinct.
			actionPendingIntent1 = PendingIntent.getService(this, 0, new Intent(this, HeavyService.class).setAction(ACTION_STOP_SERVICE), 0);
		}
		else
		{
			icon = "ic_alarm";
			actionPendingIntent1 = PendingIntent.getService(this, 0, new Intent(this, HeavyService.class).setAction(ACTION_VIBRATION_OFF), 0);
			actionPendingIntent2 = PendingIntent.getService(this, 0, new Intent(this, HeavyService.class).setAction(ACTION_NOTIFICATION_CLEAR), 0);
		}
		// The icon is looked up by name among mipmap resources, and its bitmap is scaled to 128 by
		// 128 for the large icon.
		int resId = context.getResources().getIdentifier(icon, "mipmap", context.getPackageName());
		Bitmap icon_bmp = BitmapFactory.decodeResource(getResources(), resId);
		
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(resId)
				.setLargeIcon(Bitmap.createScaledBitmap(icon_bmp, 128, 128, false))
				.setAutoCancel(true)
				.setContentText(message)
				.setContentIntent(pendingIntent);
        if(iID > 0)
        {
			builder.setContentTitle(CGlobal.GetAppName(this));
			NotificationCompat.Action actionCancel = null;
			if(actionPendingIntent1 != null)
			{
				actionCancel = new NotificationCompat.Action(android.R.drawable.ic_dialog_alert, context.getString(R.string.text_jammer_exit), actionPendingIntent1);
				builder.addAction(actionCancel);
			}
			startForeground(NOTIFICATION_ID2, builder.build());
		}
		else
        {
			NotificationCompat.Action action = null;
			if(actionPendingIntent1 != null)
			{
				action = new NotificationCompat.Action(android.R.drawable.ic_dialog_info, context.getString(R.string.text_detector_vibration_off), actionPendingIntent1);
				builder.addAction(action);
			}

			if(actionPendingIntent2 != null)
			{
				action = new NotificationCompat.Action(android.R.drawable.ic_dialog_info, context.getString(R.string.text_detector_notification_clear), actionPendingIntent2);
				builder.addAction(action);
			}

			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.notify(NOTIFICATION_ID1, builder.build());
        }
	}

	/**
	 * false stops and discards the timer; true creates one if none exists and starts it, so a new
	 * period needs a false call first.
	 */
	private void ChangeTimer(boolean start_stop)
	{
		if(start_stop)
		{
			if(mTimer == null)
			{
				mTimer = new CTimer(iUpdateTime, 1000)
				{
					@Override
					public void onTick()
					{
						// Each tick counts itself and runs Update; timeouts do nothing.
						iCntTick ++;
						Log.i(TAG, "onTick: " + iCntTick);
						Update();
					}

					@Override
					public void onTimeOut()
					{
					}
				};
			}
			mTimer.startTimer();
		}
		else if(mTimer != null)
		{
			mTimer.stopTimer();
			mTimer = null;
		}
	}

	/**
	 * On audio data, computes results, sets or clears the ultrasound bit by comparing iLevel with
	 * THRESHOLD_US (default 50, fixed at 100 in Bluetooth mode), then forwards DATA_READY to the
	 * activity in every case.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals("HeavyService.AUDIO_DATA_READY"))
			{
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				if (sp.contains("ULTRASOUND_DETECTOR") || sp.contains("JAMMER_US_DETECTOR_BLUETOOTH"))
				{
					mAudio.CalcData();
					int threshold = sp.getInt("THRESHOLD_US", 50);
					if (sp.contains("JAMMER_US_DETECTOR_BLUETOOTH"))
					{
						threshold = 100;
					}
					if (iLevel > threshold)
					{
						iAlarm |= US_ALARM_MASK;
					} else
					{
						iAlarm &= ~US_ALARM_MASK;
					}
					Vibration();
				}
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MainActivity.DATA_READY"));
			}
		}
	};

	/**
	 * Derives iLevel from signal reports and sets alarm bits from service-state changes.
	 */
	private class CPhoneStateListener extends PhoneStateListener
	{
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength)
        {
            super.onSignalStrengthsChanged(signalStrength);

			// Nine values are logged; v[8] stays 0 below API 23.
			int[] v = new int[9];
			v[0] = signalStrength.getGsmSignalStrength();
			v[1] = signalStrength.getCdmaDbm();
			v[2] = signalStrength.getCdmaEcio();
			v[3] = signalStrength.getEvdoDbm();
			v[4] = signalStrength.getEvdoEcio();
			v[5] = signalStrength.getGsmBitErrorRate();
			v[6] = signalStrength.getEvdoSnr();
			v[7] = signalStrength.isGsm() ? 1:0;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				v[8] = signalStrength.getLevel();
			}
            String st = "";
            for(int i = 0; i< v.length;i++)
            {
                st += ":" + v[i];
            }

            Log.i(TAG,"++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++" + "MyPhoneStateListener "+st);
			// GSM uses the raw signal strength; otherwise EVDO dBm, then CDMA dBm, is used only if
			// negative, and 0 remains when neither is.
			iLevel = 0;
			if(signalStrength.isGsm())
			{
				iLevel = signalStrength.getGsmSignalStrength();
			}
			else
			{
				Log.i(TAG, "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++CDMA");
				if(signalStrength.getEvdoDbm() < 0)
				{
					iLevel = signalStrength.getEvdoDbm();
				}
				else if(signalStrength.getCdmaDbm() < 0)
				{
					iLevel = signalStrength.getCdmaDbm();
				}
			}
        }

		@Override
		public void onServiceStateChanged(ServiceState serviceState)
		{
			// Every state change clears all of iAlarm, including Bluetooth and ultrasound bits,
			// before setting state bits.
			iAlarm = 0;
			iNoAlarm = 0;
			switch (serviceState.getState())
			{
				case ServiceState.STATE_IN_SERVICE:
					iNoAlarm |= STATE_IN_SERVICE_MASK;
					// Being in service stores 0; while the stored OUT_OF_SERVICE value is above 0,
					// the out-of-service, emergency-only and unknown states go to iNoAlarm instead
					// of iAlarm.
					CGlobal.SaveParam(context, "OUT_OF_SERVICE", 0);
					break;
				case ServiceState.STATE_OUT_OF_SERVICE:
					//There is no SIM card
					if(mTelephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY)
					{
						iNoAlarm |= STATE_NO_SIM_CARD_MASK;
					}
					else
					{
						if(CGlobal.GetParam(context, "OUT_OF_SERVICE") > 0)
						{
							iNoAlarm |= STATE_OUT_OF_SERVICE_MASK;
						}
						else
						{
							iAlarm |= STATE_OUT_OF_SERVICE_MASK;
						}
					}
					break;
				case ServiceState.STATE_EMERGENCY_ONLY:
					if(CGlobal.GetParam(context, "OUT_OF_SERVICE") > 0)
					{
						iNoAlarm |= STATE_EMERGENCY_ONLY_MASK;
					}
					else
					{
						iAlarm |= STATE_EMERGENCY_ONLY_MASK;
					}
					break;
				case ServiceState.STATE_POWER_OFF:
					iNoAlarm |= STATE_POWER_OFF_MASK;
					break;
				default:
					if(CGlobal.GetParam(context, "OUT_OF_SERVICE") > 0)
					{
						iNoAlarm |= STATE_UKNOWN_MASK;
					}
					else
					{
						iAlarm |= STATE_UKNOWN_MASK;
					}
					break;
			}
			// The activity is told first, then Vibration acts on the new bits.
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MainActivity.DATA_READY"));
			Vibration();
			super.onServiceStateChanged(serviceState);
		}
	}
}
