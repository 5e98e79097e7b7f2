/*
 * Captures one block of mono 16-bit audio on a background thread, rates its peak level, and builds
 * and plays a stereo 16-bit test signal. The constructors pick the sample rate, audio source and
 * FFT size, from shared preferences when restoring, and open an AudioRecord through Init.
 * GetSamples fills aiInData and afOscIn, sets iOverload and fLevel and broadcasts
 * "HeavyService.AUDIO_DATA_READY"; CalcData then computes the input spectrum and stores its peak
 * above the low frequency in HeavyService.iLevel. CalcOutputSignal fills the static aiOutData that
 * PlayOutputSignal plays, iResult holds the capture state, and closeRecorder stops the worker and
 * releases both devices.
 */
package com.norritix.serge.librarybase;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class CAudio {
    /**
     * Number of minSize-long reads thrown away after startRecording, before the block that is
     * kept.
     */
    private static final int iSKIP_BAD_CHUNKS = 5;
    /**
     * The "SOURCE" preference stores an index into this array; the non-restoring constructor uses
     * index 1, the microphone.
     */
    public final static int[] aiSOURCE = new int[] {MediaRecorder.AudioSource.DEFAULT, MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.VOICE_COMMUNICATION};

    public static final int iIN_SAMPLE_RATE_DEFAULT = 44100;                  // Частота дискредитации в Гц
    public static final int iOUT_SAMPLE_RATE_DEFAULT = 44100;                  // Частота дискредитации в Гц
    public static final int iLOW_FREQ_DEFAULT = 18000;                  // Нижняя частота в Гц
    public static final int iSENSITIVITY_DEFAULT = 2;                  // Sensitivity

    public static final int iQuantization = 16;
    private static final String TAG = "AUDIO";
    /**
     * Used as a factor in the size of aiOutData: each generated sample takes 2 bytes per channel,
     * and two channels are written per sample.
     */
    public static final int iIN_TO_OUT_RATIO = 2;
    public static final int iMIN_FREQ = 20;
    public static final int iMAX_FREQ = 22050;
    /**
     * Lower edge, in Hz, of the band CalcData searches for its peak; overwritten from "LOW_FREQ"
     * when restoring.
     */
    private static int iLOW_FREQ = iLOW_FREQ_DEFAULT;
    /**
     * Peak-to-peak span of 16-bit samples; fLevel is measured in dB relative to it.
     */
    public static int iMAX_LEVEL = 65536;
    /**
     * Every spectrum bin is divided by this in CalcData before the peak search.
     */
    public static int iDIV = 100;

    /**
     * Thresholds compared with the block's max and with minus its min; integer results are 27306,
     * 10922 and 3276.
     */
    private static int iOVERLOAD_LEVEL = (int) (iMAX_LEVEL/2.4);
    private static int iNORMAL_LEVEL = iMAX_LEVEL/6;
    private static int iWEAK_LEVEL = iMAX_LEVEL/20;

    public static final int NO_AUDIO = 0;
    public static final int IN_PROGRESS = 3;
    public static final int READY_TO_START = 1;
    public static final int ERROR = 2;

    /**
     * Values GetOverload returns and iOverload holds, in order of rising level.
     */
    public static final int NO_SIGNAL = 5;
    public static final int WEAK_SIGNAL = 10;
    public static final int NORMAL_SIGNAL = 15;
    public static final int OVERLOAD_SIGNAL = 20;

    /**
     * Raw captured samples; after allocation in GetSamples its length equals iFFT_SIZE.
     */
    private short[] aiInData;
    /**
     * Interleaved little-endian stereo PCM built by CalcOutputSignal; static, so all instances
     * play the same sample.
     */
    private static byte[] aiOutData;                // Sample

    /**
     * When true, CalcData searches the whole spectrum for its peak instead of starting at the
     * low-frequency bin.
     */
    public static boolean bFULL_RANGE = false;
    private int iBUF_SIZE;
    public  int iResult = CAudio.NO_AUDIO;

    public static int iOverload = 0;
    private AudioTrack mAudioTrack = null;

    /**
     * Peak-to-peak level of the last block in dB relative to iMAX_LEVEL, set by GetOverload.
     */
    public static float fLevel = -96;

    public static float[] afOscIn = null;
    public static float[] afSpecrtumIn = null;
    public static float[] afSpecrtumOut = null;

    /**
     * Fraction of full scale that the type 1 output pulse is scaled to.
     */
    public static float fAtt = 0.95f;
    /**
     * Tone burst settings for CalcOutputSignal type 0: total length and tone length in ms, then
     * tone frequency in Hz.
     */
    public static int iToneDurationTotal = 350;
    public static int iToneDurationPulse = 1;
    public static int iToneFreq = 21000;

    public static int iInSampleRate = iIN_SAMPLE_RATE_DEFAULT;

    /**
     * Byte count from getMinBufferSize; used both as the recorder buffer size and as the length of
     * each discarded read.
     */
    private int minSize = 0;
    /**
     * iFFT_SIZE is the size in use (8192 at start); iFFT_SIZE_new is the requested size, which
     * GetSamples applies before its next capture.
     */
    public static int iFFT_SIZE = (int)Math.pow(2, 13);                 // Размер буфера, степень двойки
    public static int iFFT_SIZE_new = iFFT_SIZE;                 // Размер буфера, степень двойки

    private AudioRecord mAudioRecorder;
    Context context;
    public static int iCntTestSound = 0;

    private Thread mThread = null;

    /**
     * Opens the recorder with an explicit rate and source and reads no preferences.
     */
    public CAudio(Context context, int audioSampleRate, int iAUDIO_SOURCE)
    {
        Init(context, audioSampleRate, iAUDIO_SOURCE);
    }

    public CAudio(Context context, boolean restore)
    {
        if(restore)
        {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            int[] sampleRateValues = context.getResources().getIntArray(R.array.integer_sample_rate);
            String[] fftSizeValues = context.getResources().getStringArray(R.array.fft_size);

            // Set before CalcOutputSignal below, because type 1 sizes its pulse from
            // iFFT_SIZE_new; each preference holds an index into a resource array, not the value
            // itself.
            iFFT_SIZE_new = CGlobal.ParseToInt(fftSizeValues[settings.getInt("FFT_SIZE", 0)]);
            iLOW_FREQ = settings.getInt("LOW_FREQ", iLOW_FREQ_DEFAULT);

            Init(context, sampleRateValues[settings.getInt("SAMPLE_RATE", 0)],
                    aiSOURCE[settings.getInt("SOURCE", 0)]);
            // Only the presence of the key is checked, not its value; when present, the type 1
            // output signal is built at once.
            if(settings.contains("AUDIO_ANALYZER"))
                CalcOutputSignal(context, 1);
        }
        else
        {
            // Without restoring: 44100 Hz and aiSOURCE[1].
            Init(context, iOUT_SAMPLE_RATE_DEFAULT, aiSOURCE[1]);
        }
    }

    /**
     * Sets iResult to READY_TO_START, closes any previous worker, recorder and track, then creates
     * a mono 16-bit AudioRecord with the minimum buffer size. iResult becomes ERROR if the
     * constructor rejects the arguments or if the device reports a different rate; in the second
     * case the recorder is still kept. iInSampleRate is static, so the last Init across instances
     * sets it.
     */
    private void Init(Context context, int audioSampleRate, int iAUDIO_SOURCE)
    {
        this.context = context;
        Log.i(TAG, "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++Init() ");

        iInSampleRate = audioSampleRate;
        iResult = CAudio.READY_TO_START;
        // Must come before the new recorder is created, so that a running worker is stopped and
        // the old AudioRecord released rather than replaced while in use.
        closeRecorder();
        minSize = AudioRecord.getMinBufferSize(audioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        mAudioRecorder = null;
        try
        {
            mAudioRecorder = new AudioRecord(iAUDIO_SOURCE, audioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize);
        }
        catch (IllegalArgumentException e)
        {
            iResult = CAudio.ERROR;
            Log.i(TAG, "------------------------------------------------------------------" + e);
        }

        if(mAudioRecorder != null && audioSampleRate != mAudioRecorder.getSampleRate())
        {
            iResult = CAudio.ERROR;
            Log.i(TAG, "------------------------------------------------------------------2");
        }
    }

    /**
     * Starts one capture and returns without waiting; the result comes later through a broadcast.
     * It refuses with an error if a previous worker is still alive, if there is no recorder, or if
     * CGlobal.CheckAndGetPermissions returns false for RECORD_AUDIO.
     */
    void GetSamples()
    {
        // Если поток запущен и жив, то возвращаем ошибку
        if(mThread != null && mThread.isAlive())
        {
            Error(39);
            return;
        }

        // Проверка аудио записывающего устройства
        if(mAudioRecorder == null)
        {
            Error(3);
            return;
        }

        // Проверка разрешений приложения на запись аудио
        if(!CGlobal.CheckAndGetPermissions(context, new String[]{Manifest.permission.RECORD_AUDIO}, 0))
        {
            Error(31);
            return;
        }
        iResult = CAudio.IN_PROGRESS;

        // Выделяем память под массивы
        if (iFFT_SIZE_new != iFFT_SIZE || afOscIn == null || aiInData == null)
        {
            Log.i(TAG, "iFFT_SIZE_new: " + iFFT_SIZE_new);
            iFFT_SIZE = iFFT_SIZE_new;

            iBUF_SIZE = iFFT_SIZE;
            afOscIn = new float[iFFT_SIZE];
            aiInData = new short[iBUF_SIZE];
        }

        // Создаем новый поток для чтения данных
        mThread = new Thread()
        {
            @Override
            public void run()
            {
                // The repeated null checks in the worker cover closeRecorder setting
                // mAudioRecorder to null from another thread between steps.
                int iOffset = 0;
                int shortsRead = 0;
                short iMax = 0;
                short iMin = 0;

                // Проверка audioRecorder
                if (mAudioRecorder == null)
                {
                    Error(4);
                    return;
                }

                // Поднимаем приоритет потока
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                // Старт чтения данных
                try { mAudioRecorder.startRecording(); }
                catch (Exception e)
                {
                    Error(41);
                    return;
                }

                // Вычитываем варварски не нужные данные, перед целевым чтениеим, для исключения плохих данных в начале потока
                short[] aiTmpData = new short[ minSize ];
                // Each discarded read reuses aiTmpData and its return value is ignored.
                for(int i = 0; i < iSKIP_BAD_CHUNKS; i++)
                {
                    // Проверка audioRecorder
                    if (mAudioRecorder == null)
                    {
                        Error(5);
                        return;
                    }

                    mAudioRecorder.read(aiTmpData, 0, minSize);
                }

                // Вычитываем данные
                while (iOffset < iBUF_SIZE)
                {
                    // Проверка audioRecorder
                    if(mAudioRecorder == null){Error(6); return;}

                    // Читаем данные
                    try
                    {
                        // A read can return fewer shorts than asked, so iOffset accumulates until
                        // the buffer is full; zero, a negative status, or a recorder stopped by
                        // closeRecorder ends the worker with code 61.
                        shortsRead = mAudioRecorder.read(aiInData, iOffset, iBUF_SIZE - iOffset);
                        if(shortsRead <= 0){Error(61); return;}
                        iOffset += shortsRead;
                    }
                    catch (Exception e)
                    {
                        Log.i(TAG, "------------------------------------------------------------------" + 61 + e);
                        Error(61);
                        return;
                    }
                }

                // Остановка чтения данных
                if(mAudioRecorder == null){Error(7); return;}

                // Recording stops after every block, so the next GetSamples restarts it and
                // discards again.
                try { mAudioRecorder.stop(); }
                catch (Exception e){Error(71); return;}

            if(aiInData == null){Error(8); return;}
            if(aiInData.length != iFFT_SIZE){Error(9); return;}

            // Copies samples into the float oscillogram while tracking min and max; the first
            // sample seeds both.
            for (int i = 0; i < iFFT_SIZE; i++)
            {
                afOscIn[i] = aiInData[i];

                // Анализ данных
                if(i == 0){iMax = aiInData[i]; iMin = aiInData[i]; }
                else
                {
                    if(aiInData[i] > iMax)iMax = aiInData[i];
                    if(aiInData[i] < iMin)iMin = aiInData[i];
                }
            }
            // The shared iOverload and fLevel are set before the broadcast so receivers see them,
            // and iResult goes back to READY_TO_START last.
            iOverload = GetOverload(iMin, iMax);
            Intent intent = new Intent("HeavyService.AUDIO_DATA_READY");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            iResult = CAudio.READY_TO_START;
        }
        };
        mThread.start();
    }

    /**
     * Sets ERROR and logs the code, which may run on the worker thread. "MainActivity.DATA_ERROR"
     * with extra "error" is broadcast only when DEBUG_MODE is above 0 or the code is 41, the
     * startRecording failure.
     */
    private void Error(int iError)
    {
        boolean bSendError = false;
        iResult = CAudio.ERROR;
        Log.i(TAG, "------------------------------------------------------------------" + iError);

        if(PreferenceManager.getDefaultSharedPreferences(context).getInt("DEBUG_MODE", 0) > 0)
            bSendError = true;
        else
        {
            if(iError == 41)
                bSendError = true;
        }

        if(bSendError)
        {
            Intent intent = new Intent("MainActivity.DATA_ERROR");
            intent.putExtra("error", iError);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    // Номер отсчета спектра, соответствующий нижней частоте полосы
    public static int GetLowFreqPosition(int iSpectrumSize)
    {
        // A spectrum of N bins spans 0 to rate/2, so bin = N*freq/(rate/2); for N=4096, 18000 Hz
        // and 44100 Hz this gives 147456000/44100 = 3343.
        return iSpectrumSize*2*iLOW_FREQ/iInSampleRate;
    }

    /**
     * fLevel is 20*log10(span/65536); the shorts are promoted to int, so the span reaches 65535
     * without overflow. For max 16383 and min -16384 the span is 32767, about -6.02 dB, and a span
     * of zero gives negative infinity.
     */
    private int GetOverload(short iMin, short iMax)
    {
        fLevel = (float) (20.0 * (Math.log10(iMax - iMin) - Math.log10(iMAX_LEVEL)));

        // Picks the highest threshold crossed by either peak; for example, max 12000 with min
        // -5000 exceeds 10922 but not 27306, so NORMAL_SIGNAL.
        if(iMax > iOVERLOAD_LEVEL || iMin < -iOVERLOAD_LEVEL)
            return OVERLOAD_SIGNAL;
        else
            if(iMax > iNORMAL_LEVEL || iMin < -iNORMAL_LEVEL)
                return NORMAL_SIGNAL;
            else
                if(iMax > iWEAK_LEVEL || iMin < -iWEAK_LEVEL)
                    return WEAK_SIGNAL;
                else
                    return NO_SIGNAL;
    }

    /**
     * Recomputes min, max and overload from aiInData, takes the FFT magnitude of afOscIn, divides
     * each bin by iDIV, and stores the peak from iStart upward, truncated to int, in
     * HeavyService.iLevel. It does nothing when iResult is ERROR or a buffer is missing.
     */
    void CalcData()
    {
        if(iResult == CAudio.ERROR)return;
        if(aiInData == null)return;
        if(afOscIn == null)return;

        // Анализ данных
        short iMax = 0;
        short iMin = 0;
        for (int i = 0; i < iFFT_SIZE; i++)
        {
            // Анализ данных
            if(i == 0){iMax = aiInData[i]; iMin = aiInData[i]; }
            else
            {
                if (aiInData[i] > iMax) iMax = aiInData[i];
                if (aiInData[i] < iMin) iMin = aiInData[i];
            }
        }
        iOverload = GetOverload(iMin, iMax);

        // Расчет спектра с формированием нужной полосы
        CFft Fft = new CFft(iFFT_SIZE, 0, 0);
        // A new array replaces afSpecrtumIn on every call.
        afSpecrtumIn = Fft.fftMagnitude(afOscIn, false, 0);



        int iLength;
        int iStart;
        float fMax = 0;
        iLength = afSpecrtumIn.length;
        iStart = (bFULL_RANGE?0:GetLowFreqPosition(iLength));

        for (int i = 0; i < iLength; i++)
            afSpecrtumIn[i] /= iDIV;

        // fMax starts at 0, so an all-zero band yields a level of 0.
        for (int i = iStart; i < iLength; i++)
        {
            if(afSpecrtumIn[i] > fMax)fMax = afSpecrtumIn[i];
        }
        Log.i(TAG, "max: " + fMax + " " + iMin + " " + iMax);

        HeavyService.iLevel = (int) fMax;
    }

    /**
     * If the worker is alive, stops the recorder so its pending read returns, then interrupts and
     * polls every 100 ms up to 15 times, about 1.5 s. After that it releases and clears the
     * recorder and the track.
     */
    public void closeRecorder()
    {
        if(mThread != null && mThread.isAlive())
        {
            // Останавливаем запись: read() потока возвращается, поток завершается с ошибкой
            try { mAudioRecorder.stop(); }
            catch (Exception e){}

            // Ждем до 1,5 секунды закрытие потока приема данных
            int iCnt = 0;
            while(mThread.isAlive() && iCnt < 15)
            {
                mThread.interrupt();
                iCnt++;
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            // Cleared even if the worker is still alive after the last try, so the next GetSamples
            // check will not block on it.
            mThread = null;
            Log.i(TAG, "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++mThread.interrupt() " + iCnt);
        }

        if (mAudioRecorder != null)
        {
            mAudioRecorder.release();
            mAudioRecorder = null;
        }

        if (mAudioTrack != null)
        {
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    // Расчитываем выходной сигнал
    public static void CalcOutputSignal(Context context, int iType)
    {
        // Builds the output sample into the static aiOutData: type 0 is a tone burst, type 1 a
        // repeated pulse made of the bands and tones enabled in preferences. For any other type
        // iLength stays 0, so aiOutData is left as it was. It is static, so the restoring
        // constructor can call it before Init.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        int iLength = 0;
        double[] adSample = null;
        double dMax = 0;
        double dMin = 0;

        // Расчитываем сигнал в зависимости от настройки
        switch (iType)
        {
            case 0:
                // Example: 350*44100/1000 = 15435 samples and 1*44100/1000 = 44 samples; the first
                // 15391 are silent and the last 44 carry a unit-amplitude 21000 Hz sine. Its phase
                // counts from the buffer start, not from the burst start.
                int iTotal = iToneDurationTotal*iOUT_SAMPLE_RATE_DEFAULT/1000;
                int iPulse = iToneDurationPulse*iOUT_SAMPLE_RATE_DEFAULT/1000;
                iLength = iTotal;
                adSample = new double[iTotal];
                for (int i = 0; i < iTotal; i++)
                    if(i < iTotal-iPulse)adSample[i] = 0;
                    else adSample[i] = Math.sin(2 * Math.PI * i / ((double)iOUT_SAMPLE_RATE_DEFAULT / iToneFreq));
                break;

            case 1:
                // The pulse is half the requested FFT size; 8192 gives 4096 samples, about 92.9 ms
                // at 44100 Hz.
                int iPulsePos = iFFT_SIZE_new/2;

                int[] pulseDurationValues = context.getResources().getIntArray(R.array.integer_pulse_duration);
                float fDuration = pulseDurationValues[settings.getInt("PULSE_DURATION", 0)];
                // Loop count is the pulse duration in samples divided by the pulse length, rounded
                // and capped at 40; for example, 500 ms with 4096 gives 22050/4096 = 5.38, so 5
                // loops.
                float fLoops = iOUT_SAMPLE_RATE_DEFAULT*fDuration/(iPulsePos*1000.0f);
                int iLoop = (int) (fLoops+0.5);
                if(iLoop > 40)iLoop = 40;

                Log.i(TAG, "#################################################### LOOP: " + iPulsePos + ":" + iLoop);

                // Only the lower half of the bins, up to the Nyquist frequency, is kept for
                // display.
                afSpecrtumOut = new float[iPulsePos/2];                                              // Спектр выходного сигнала

                // Bin k stands for k*44100/iPulsePos Hz, so Hz maps to a bin as
                // Hz*iPulsePos/44100; 18000 Hz with 4096 bins gives bin 1671. Bins are set to 1
                // where a band or tone is enabled.
                Complex[] spe = new Complex[iPulsePos];
                for (int i = 0; i < iPulsePos; i++)spe[i] = new Complex(0, 0);
                if(settings.getInt("CHECK_BAND1", 0) > 0)
                {
                    int iStart = settings.getInt("BAND1_START", 0)*iPulsePos/iOUT_SAMPLE_RATE_DEFAULT;
                    int iEnd = settings.getInt("BAND1_STOP", 0)*iPulsePos/iOUT_SAMPLE_RATE_DEFAULT;
                    // An empty or reversed band is widened to one bin, so an enabled band always
                    // sets something.
                    if(iEnd <= iStart){iEnd = iStart + 1;};
                    for (int i = iStart; i < iEnd; i++)spe[i] = new Complex(1, 0);
                }
                if(settings.getInt("CHECK_BAND2", 0) > 0)
                {
                    int iStart = settings.getInt("BAND2_START", 0)*iPulsePos/iOUT_SAMPLE_RATE_DEFAULT;
                    int iEnd = settings.getInt("BAND2_STOP", 0)*iPulsePos/iOUT_SAMPLE_RATE_DEFAULT;
                    if(iEnd <= iStart){iEnd = iStart + 1;};
                    for (int i = iStart; i < iEnd; i++)spe[i] = new Complex(1, 0);
                }
                if(settings.getInt("CHECK_TONE1", 0) > 0)
                {
                    // A tone sets one bin; the index stays inside the array only while the stored
                    // frequency is below 44100 Hz.
                    int iStart = settings.getInt("TONE1", 0)*iPulsePos/iOUT_SAMPLE_RATE_DEFAULT;
                    spe[iStart] = new Complex(1, 0);
                }
                if(settings.getInt("CHECK_TONE2", 0) > 0)
                {
                    int iStart = settings.getInt("TONE2", 0)*iPulsePos/iOUT_SAMPLE_RATE_DEFAULT;
                    spe[iStart] = new Complex(1, 0);
                }
                if(settings.getInt("CHECK_TONE3", 0) > 0)
                {
                    int iStart = settings.getInt("TONE3", 0)*iPulsePos/iOUT_SAMPLE_RATE_DEFAULT;
                    spe[iStart] = new Complex(1, 0);
                }
                if(settings.getInt("CHECK_TONE4", 0) > 0)
                {
                    int iStart = settings.getInt("TONE4", 0)*iPulsePos/iOUT_SAMPLE_RATE_DEFAULT;
                    spe[iStart] = new Complex(1, 0);
                }
                // Задаем массив спектра для отображения
                for(int i = 0; i < iPulsePos/2; i++)afSpecrtumOut[i] = spe[i].re;

                // Конвертируем спектр в аналоговый сигнал
                CFft Fft = new CFft(iPulsePos, 0, 0);
                // Only the real parts of the inverse transform are used from here on.
                Complex[] d = Fft.ifft(spe);

                // Масштабируем аналоговый сигнал
                for (int i = 0; i < iPulsePos; i++)
                {
                    if(i == 0){dMax = d[i].re; dMin = d[i].re;}
                    else
                    {
                        if(d[i].re > dMax)dMax = d[i].re;
                        if(d[i].re < dMin)dMin = d[i].re;
                    }
                }
                // Normalizing by the larger of |max| and |min| makes the biggest swing in either
                // direction equal fAtt after scaling by dK.
                dMax = Math.max(Math.abs(dMax), Math.abs(dMin));            // Для того чтобы был симметричный сигнал
                double dK = fAtt/dMax;

                // Заполняем сэмпл повторяющимися импульсами
                iLength = iLoop*iPulsePos;
                // The same pulse is copied back to back iLoop times, giving iLoop*iPulsePos
                // samples.
                adSample = new double[iLength];
                for (int m = 0; m < iLoop; m++)
                    for (int i = 0; i < iPulsePos; i++)
                        adSample[m*iPulsePos + i] = d[i].re*dK;

                break;
            default:
                break;
        }

        // Заполняем звуковой сэмпл данными
        if(iLength != 0)
        {
            Log.i(TAG, "#################################################### max, min: " + dMax + ":" + dMin);

            // Two bytes for each of two channels per sample; for example, 5*4096 = 20480 samples
            // need 81920 bytes.
            aiOutData = new byte[iLength*2*CAudio.iIN_TO_OUT_RATIO];                                       // Размер сэмпла
            int iIndex = 0;

            // Both channels default to on; a disabled channel gets zeros so the stereo frames stay
            // interleaved.
            boolean bLeft = settings.getInt("CHECK_LEFT", 1) > 0;
            boolean bRight = settings.getInt("CHECK_RIGHT", 1) > 0;

            // Приводим к короткому и записываем в выходной массив
            for (final double d : adSample)
            {
                // Scales [-1, 1] to the short range; the type 1 peak of 0.95 becomes 31128 after
                // truncation.
                short val = (short) ((d * 32767));
                if(bLeft)
                {
                    // Low byte first, then high byte, which is the little-endian order a 16-bit
                    // PCM byte buffer uses; the left channel is written before the right.
                    aiOutData[iIndex++] = (byte) (val & 0x00ff);
                    aiOutData[iIndex++] = (byte) ((val & 0xff00) >>> 8);
                }
                else
                {
                    aiOutData[iIndex++] = 0;
                    aiOutData[iIndex++] = 0;
                }

                if(bRight)
                {
                    aiOutData[iIndex++] = (byte) (val & 0x00ff);
                    aiOutData[iIndex++] = (byte) ((val & 0xff00) >>> 8);
                }
                else
                {
                    aiOutData[iIndex++] = 0;
                    aiOutData[iIndex++] = 0;
                }
            }
        }
    }

    // Воспроизведение выходного сигнала
    void PlayOutputSignal()
    {
        // Releases the previous track, then creates a static-mode 44100 Hz stereo track whose
        // buffer is exactly aiOutData's size, writes the whole sample once and plays it. In static
        // mode the data must be written before play. Any exception from these steps is caught and
        // only logged.
        if (mAudioTrack != null)mAudioTrack.release();
        try
        {
            // Задаем параметры звука
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, iOUT_SAMPLE_RATE_DEFAULT,
                                         AudioFormat.CHANNEL_OUT_STEREO,
                                         AudioFormat.ENCODING_PCM_16BIT,
                                         aiOutData.length,
                                         AudioTrack.MODE_STATIC);
            // Записываем выходной сигнал в аудио трек
            mAudioTrack.write(aiOutData, 0, aiOutData.length);
            mAudioTrack.play();
        }
        catch (Exception e)
        {
            Log.e("AUDIO", "Playback failed");
        }
    }
}
