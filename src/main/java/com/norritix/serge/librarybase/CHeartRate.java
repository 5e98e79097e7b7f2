/*
 * Turns paired IR and RED pulse-oximeter sample arrays, held in static fields, into a pulse
 * waveform, its derivatives, per-beat timing points, up to fifteen per-beat result series, and
 * statistics for each series. Calc is the entry point. It picks a channel from preferences,
 * inverts it, and removes a running baseline. It then estimates the pulse period, builds
 * derivative rows whose shifts come from that period, normalizes them, finds beats on the first
 * difference, and finds local peaks between beats on the second difference. Finally it fills the
 * enabled results and their statistics. All state is static and shared, so the raw arrays and
 * fTimeTotal must be set before Calc, and each Calc call replaces the previous results.
 */
package com.norritix.serge.librarybase;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every field that Calc and the helpers read or write is static, so all callers see the results of
 * the latest Calc run.
 */
public class CHeartRate {
    private static final String TAG = "HEART_RATE";

    /**
     * GetDataName indexes this array with the "STORAGE" preference, so that preference must stay
     * within 0..2.
     */
    public static final String[] asSource = {"INTERNAL MEMORY", "EXTERNAL STORAGE (SD-card)", "GOOGLE DRIVE"};
    public static final String[] asEXT_HEART_RATE = {"hra", "res", "res"};

    /**
     * Result series are numbered 0..14; series i is computed only when the preference
     * "CHECK_RESULT"+i is above zero.
     */
    public static final int RESULT_ARRAYS=15;   // емкость массива aafResult[]
    /**
     * These indices select lists in aaiTiming; each list holds sample indices into the aafValue
     * rows, except T17, which holds beat lengths in samples.
     */
    private static final int T17_ARRAY=0;   // периоды пульса (в отсчетах)
    private static final int T1_ARRAY=1;    // начальные точки
    private static final int T2_ARRAY=2;    // точки пика
    private static final int T3_ARRAY=3;    // конечные точки
    private static final int T5_ARRAY=4;    // начальные точки наибольшего локального пика
    private static final int T6_ARRAY=5;    // концевые точки локальных пиков

    /**
     * These indices select lists in aafResult and, with the same number, the CHECK_RESULT
     * preference that enables each series.
     */
    private static final int PULSE_PERIOD_RESULT_ARRAY=0;
    private static final int OXIMETER_RESULT_ARRAY=1;
    private static final int SI_RESULT_ARRAY=2;
    private static final int AI_RESULT_ARRAY=3;
    private static final int T12_RESULT_ARRAY=4;
    private static final int T12_T_RATIO_RESULT_ARRAY=5;
    private static final int T13_RESULT_ARRAY=6;
    private static final int T13_T_RATIO_RESULT_ARRAY=7;
    private static final int T36_RESULT_ARRAY=8;
    private static final int T36_T_RATIO_RESULT_ARRAY=9;
    private static final int P16_P13_RATIO_RESULT_ARRAY=10;
    private static final int T23_RESULT_ARRAY=11;
    private static final int T35_RESULT_ARRAY=12;
    private static final int T35_T_RATIO_RESULT_ARRAY=13;
    private static final int T15_T17_RATIO_RESULT_ARRAY=14;

    /**
     * aafValue rows 0..4 are the inverted signal, the baseline-removed signal, and the first,
     * second and optional third shifted differences; debug mode adds rows 5 and 6.
     */
    private static final int HEART_WAVE_ARRAYS=5;
    private static final int TIMING_ARRAYS=6;

    public static final int MAX_SIZE_ARRAY=300000;  // емкость входных массивов данных с датчика SpO2
    /**
     * Row 0 is this value minus the raw sample, so the signal is flipped; for example, raw 1000
     * becomes 299000.
     */
    private static final int INVERSION_BASIC_VALUE=(MAX_SIZE_ARRAY);   // коэффициент преобразования пульсового сигнала из перевернутого в правильный
    /**
     * Baseline-removed samples are clipped to plus or minus this value; clipping at the top sets
     * error bit 2 and clipping at the bottom sets bit 4.
     */
    private static final int OVERLOAD_LEVEL=4000;   // уровень, начиная с которого в сигнале происходит ограничение
    private static final int MIN_PEAK_TO_PEAK_AMPLITUDE=100; // минимально допустимая допустимая амплитуда сигнала
    /**
     * Once per window of this many samples, the peak-to-peak range of the baseline-removed signal
     * is checked against MIN_PEAK_TO_PEAK_AMPLITUDE.
     */
    private static final int TIME_TO_CHECK_AMPLITUDE=300; // "окно" для проверки амплитуды сигнала (в отсчетах)
    /**
     * Normalization scales each row so that its largest value becomes this number.
     */
    private static final float NORMALIZATION_VALUE= 100; // виличина, к которой приводится пиковая амплитуда нормализаванного сигнала

    /**
     * Set by CalcEstimatePeriod to fTimeTotal divided by the sample count, so it holds its old
     * value after a real-time Calc.
     */
    public static float fTimePerSample;     // время одного отсчета
    public static float fTimeTotal;         // время полной записи (в секундах)
    public static String sFileName;
    /**
     * Measured in the same time unit as fTimeTotal; it is zero when no upward crossings were
     * found.
     */
    private static float fEstimatedPeriod;  // ориентировочный пульсовые период
    /**
     * Tracks the extremes over every row normalized in one Calc run; both start at zero, and that
     * zero pair also marks them as not yet seeded.
     */
    private static float fMaxNormalization; // максимальное значение СП2 при нормализации (для показа)
    private static float fMinNormalization; // минимальное значение СП2 при нормализации (для показа)

    /**
     * In real-time mode Calc processes only this many samples instead of the array lengths, so it
     * must not exceed either raw array length.
     */
    public static int iRealTimeSize;        // количество полученных точек СП2 (для работы с прогрессбаром)
    public static boolean bNewData;         // если true - данные получены для последующего их сохранения
    /**
     * Calc sets these bits: 1 for no data, 2 for clipping at the top, 4 for clipping at the
     * bottom, 8 for no period found, and 0x10 for a low-amplitude window.
     */
    public static int iCalcError; // битовые флаги ошибок расчета (0 - нет ошибок)
    /**
     * Counts the intervals between beats in which no positive lobe was found on the
     * second-difference row.
     */
    public static int iErrorT5T6;
    private Context context;

    public static float[] afRawValueIR=null;  // данные СП2
    public static float[] afRawValueRED=null;  // данные СП2

    /**
     * Indexed as [row][sample], with rows as described at HEART_WAVE_ARRAYS; rows 2 and above are
     * allocated only outside real-time mode.
     */
    public static float[][] aafValue;
    private static List<Integer>[] aaiTiming;
    /**
     * Each list holds one value per beat or per beat pair for one result series, filled only when
     * that series is enabled.
     */
    public static List<Float>[] aafResult;
    /**
     * For series i, [i][0] holds the start value of each histogram column and [i][1] holds the
     * count in that column; both stay null for disabled series.
     */
    public static float[][][] aaafStatResult;
    public static float[] afStatRange;
    public static float[] afStatMean;
    public static float[] afStatMeadian;
    public static float[] afStatDeviation;

    /**
     * Returns true only when both raw channels have been assigned.
     */
    public static boolean isDataPresent()
    {
        boolean res=false;
        if(afRawValueIR!=null && afRawValueRED!=null)
            res=true;
        return res;
    }
    /**
     * Over samples iStart..iStop-1, computes R = ((maxRED-minRED)/avgRED)/((maxIR-minIR)/avgIR)
     * and returns 110-25R capped at 100. For example, R=0.5 gives 97.5. Calc passes consecutive
     * beat starts here, so the range is never empty.
     */
    private static float CalcOxygenSaturation(int iStart, int iStop) {
        float fMinIR=0, fMinRED=0;
        float fMaxIR=0, fMaxRED=0;
        float fAverageIR=0, fAverageRED=0;
        float fRatio, fOximeterResult;
        for(int j=iStart; j<iStop; j++) {
            fAverageIR+=afRawValueIR[j];
            fAverageRED+=afRawValueRED[j];
            if(j==iStart) {
                fMinIR=fMaxIR=afRawValueIR[j];
                fMinRED=fMaxRED=afRawValueRED[j];
            } else {
                // After seeding, min is at most max, so a sample below the min cannot also be
                // above the max, and the else-if misses no update.
                if(afRawValueIR[j]<fMinIR)
                    fMinIR=afRawValueIR[j];
                else if(afRawValueIR[j]>fMaxIR)
                    fMaxIR=afRawValueIR[j];
                if(afRawValueRED[j]<fMinRED)
                    fMinRED=afRawValueRED[j];
                else if(afRawValueRED[j]>fMaxRED)
                    fMaxRED=afRawValueRED[j];
            }
        }
        fAverageIR/=(iStop-iStart);
        fAverageRED/=(iStop-iStart);
        // This is the ratio of the RED pulsatile fraction to the IR pulsatile fraction, written as
        // a single division.
        fRatio=((fAverageIR*(fMaxRED-fMinRED))/((fMaxIR-fMinIR)*fAverageRED));
        // A ratio above 0.4 yields less than 100; a ratio below 0.4 would exceed 100 and is
        // capped.
        fOximeterResult =110.0f-25*fRatio;
        if(fOximeterResult >100.0f)
            fOximeterResult =100.0f;
        return fOximeterResult;
    }

    /**
     * Real-time mode fills only rows 0 and 1, from iRealTimeSize samples, and skips period, beat
     * and result analysis. The full mode runs everything and needs fTimeTotal to be set.
     */
    public static void Calc(Context context, boolean bRealTimeSave) {
        // Returns before any allocation, so on this path the previous results stay in place next
        // to error bit 1.
        if(!isDataPresent())
        {
            iCalcError=1;
            return;
        }

        float fCurrentAverage=0;
        float fMaximumStairs=0;
        float fMinimumStairs=0;
        float fDiffCurrentAverage;
        int   iCycleCounter=0;

        // New containers are created on every call, so references taken from an earlier run keep
        // the old data.
        aaiTiming=new List[TIMING_ARRAYS];
        aafResult=new List[RESULT_ARRAYS];
        aaafStatResult=new float[RESULT_ARRAYS][][];
        afStatRange=new float[RESULT_ARRAYS];
        afStatMean=new float[RESULT_ARRAYS];
        afStatMeadian=new float[RESULT_ARRAYS];
        afStatDeviation=new float[RESULT_ARRAYS];
        for(int i=0; i<TIMING_ARRAYS; i++)
            aaiTiming[i]=new ArrayList<Integer>();
        for(int i=0; i<RESULT_ARRAYS; i++) {
            aafResult[i]=new ArrayList<Float>();
            aaafStatResult[i]=new float[2][];
        }

        iCalcError=0;
        int iSize;
        // Real-time mode uses the count of samples received so far; the full mode uses the shorter
        // raw array so that both channels can be indexed.
        if(bRealTimeSave) {
            iSize=iRealTimeSize;
        } else {
            iSize=Math.min(afRawValueIR.length, afRawValueRED.length);
        }
        // Reset so that the first Normalization call in this run seeds the min and max display
        // range.
        fMaxNormalization=fMinNormalization=0;
        int iArrayNumber=HEART_WAVE_ARRAYS;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The two extra debug rows receive the beat-detection envelope (row 5) and the
        // second-difference values scanned between beats (row 6).
        if(sharedPref.getInt("DEBUG_MODE", 0)>0)
            iArrayNumber+=2;
        aafValue=new float[iArrayNumber][];
        boolean[] abNormalizationFlag=new boolean[iArrayNumber];
        // Only rows 0 and 1 are needed in both modes; the other rows are allocated later, and only
        // in full mode.
        for(int j=0; j<2; j++) {
            aafValue[j]=new float[iSize];
            abNormalizationFlag[j]=false;
        }
        // A SOURCE_SENSOR value of 0 selects IR, 1 selects RED, and 2 selects their mean; any
        // other value leaves row 0 as zeros.
        switch(sharedPref.getInt("SOURCE_SENSOR", 0)){
            case 0:
                for (int i=0; i<iSize; i++)
                    aafValue[0][i]=INVERSION_BASIC_VALUE-afRawValueIR[i];
                break;
            case 1:
                for (int i=0; i<iSize; i++)
                    aafValue[0][i]=INVERSION_BASIC_VALUE-afRawValueRED[i];
                break;
            case 2:
                for (int i=0; i<iSize; i++)
                    aafValue[0][i]=INVERSION_BASIC_VALUE-(afRawValueIR[i]+afRawValueRED[i])/2;
                break;
        }
        // Removes the baseline with an exponential moving average that moves 1/32 of the gap per
        // sample. For example, with the average at 100 and a sample of 132, the average becomes
        // 101 and the stored value is 31.
        for(int j=0; j<iSize; j++) {
            float fValue= aafValue[0][j];
            if(j==0) {
                fCurrentAverage= fValue;
            } else {
                fDiffCurrentAverage=(fValue- fCurrentAverage)/32;
                fCurrentAverage+= fDiffCurrentAverage;
            }
            fValue-=fCurrentAverage;
            if(fValue>OVERLOAD_LEVEL) {
                iCalcError|=2;
                Log.i(TAG, "value>OVERLOAD_LEVEL: "+fValue);
                fValue=OVERLOAD_LEVEL;
            } else if(fValue<-OVERLOAD_LEVEL) {
                fValue=-OVERLOAD_LEVEL;
                iCalcError|=4;
            }
            aafValue[1][j]=fValue;
            // The first window starts from 0 rather than from a sample. When the counter reaches
            // 300, the range is checked, then the min and max are reseeded with that sample and
            // the count restarts.
            iCycleCounter++;
            if(iCycleCounter<TIME_TO_CHECK_AMPLITUDE) {
                if(fValue > fMaximumStairs)
                    fMaximumStairs=fValue;
                if(fValue<fMinimumStairs)
                    fMinimumStairs=fValue;
            } else {
                if((fMaximumStairs-fMinimumStairs)<MIN_PEAK_TO_PEAK_AMPLITUDE)
                    iCalcError |= 0x10;
                fMaximumStairs = fValue;
                fMinimumStairs = fValue;
                iCycleCounter = 0;
            }
        }
        if(!bRealTimeSave) {
            for(int j=2; j<iArrayNumber; j++) {
                aafValue[j]=new float[iSize];
                abNormalizationFlag[j]=false;
            }
            // Must run before GetDiffShift, because it sets both fEstimatedPeriod and
            // fTimePerSample, which GetDiffShift divides by.
            CalcEstimatePeriod();
            // Without a period no shift can be derived, so rows 2 and above stay zero, no timings
            // are produced, and the results stay empty.
            if(fEstimatedPeriod==0) {
                iCalcError|=8;
            } else {
                abNormalizationFlag[1]=true;
                int[] aiDiffFactor=context.getResources().getIntArray(R.array.integer_diff_factor);
                // The resource array holds percentages of the estimated period, and the
                // DIFF_FACTOR1 preference selects one of them.
                int iDiffShift=GetDiffShift(aiDiffFactor[sharedPref.getInt("DIFF_FACTOR1", 0)]);
                // Row 2 is the difference of row 0 over iDiffShift samples. The first iDiffShift
                // entries copy the first computed value so that the row has no leading gap.
                for(int j=iDiffShift; j<iSize; j++)
                    aafValue[2][j]= aafValue[0][j]- aafValue[0][j-iDiffShift];
                for(int j=0; j<iDiffShift; j++)
                    aafValue[2][j]= aafValue[2][iDiffShift];
               abNormalizationFlag[2]=true;
                // Row 3 applies the same shifted difference to row 2, using its own percentage
                // from DIFF_FACTOR2.
                iDiffShift=GetDiffShift(context.getResources().getIntArray(R.array.integer_diff_factor)[sharedPref.getInt("DIFF_FACTOR2", 0)]);
                for(int j=iDiffShift; j<iSize; j++)
                    aafValue[3][j]= aafValue[2][j]- aafValue[2][j-iDiffShift];
                for(int j=0; j<iDiffShift; j++)
                    aafValue[3][j]= aafValue[3][iDiffShift];
                abNormalizationFlag[3]=true;
                // The third difference is optional; when it is off, row 4 stays zero and is not
                // normalized.
                if(sharedPref.getInt("CHECK_DIFF_FACTOR3", 0)>0) {
                    iDiffShift=GetDiffShift(context.getResources().getIntArray(R.array.integer_diff_factor)[sharedPref.getInt("DIFF_FACTOR3", 0)]);
                    for(int j=iDiffShift; j<iSize; j++)
                        aafValue[4][j]= aafValue[3][j]- aafValue[3][j-iDiffShift];
                    for(int j=0; j<iDiffShift; j++)
                        aafValue[4][j]= aafValue[4][iDiffShift];
                    abNormalizationFlag[4]=true;
                }
                // Row 0 is never normalized. Rows 1 to 4 are scaled only when they were filled in
                // this run.
                for(int i=1; i<HEART_WAVE_ARRAYS; i++) {
                    if(abNormalizationFlag[i])
                        Normalization(i);
                }
                for(int k=0; k<TIMING_ARRAYS; k++)
                    aaiTiming[k].clear();
                for(int k=0; k<RESULT_ARRAYS; k++)
                    aafResult[k].clear();
                float fAVerage=0;
                int iStage = 0;
                int iMaxPosition = 0;
                int iBeginPosition = 0;
                float fThreshold= 0.0f;
                // The first two qualifying lobes are dropped and never recorded as beats.
                int iDeleteIndex=2;   // первые пики пропускаются
                // Beat detection on row 2 uses a peak-hold envelope, fAVerage. It jumps to any
                // higher value and otherwise decays by 1/300 of the gap each sample.
                for (int i = 0; i < iSize; i++) {
                    float value = aafValue[2][i]; // Value wave differentiation
                    if (i == 0) {
                        fAVerage = value;
                    } else {
                        if (value > fAVerage) {
                            fAVerage=value;
                        } else
                            fAVerage -= (fAVerage - value) / 300;
                    }

                    if(sharedPref.getInt("DEBUG_MODE", 0)>0)
                        aafValue[5][i]=fAVerage;
                    // State 0 waits for a negative value and state 1 waits for a rise above zero,
                    // which marks a lobe start. State 2 tracks the lobe maximum until the value
                    // drops below zero, which ends the lobe.
                    switch (iStage){
                        case 0:
                            if (value < 0)
                                iStage = 1;
                            break;
                        case 1:
                            if (value > 0) {
                                iStage = 2;
                                fMaximumStairs = 0;
                                iMaxPosition = 0;
                                iBeginPosition = i;
                            }
                            break;
                        case 2:
                            if (value < 0) {
                                iStage = 1;
                                // The threshold is the envelope value at the moment of the lobe
                                // maximum. For example, with the envelope at 80, the lobe maximum
                                // must exceed 40 to count as a beat.
                                if (fMaximumStairs > (fThreshold/2)) {
                                    if(iDeleteIndex>0) {
                                        iDeleteIndex--;
                                    } else {
                                        // T1, T2 and T3 are always added together, so the three
                                        // lists keep equal lengths and share beat indices.
                                        aaiTiming[T1_ARRAY].add(iBeginPosition);
                                        aaiTiming[T2_ARRAY].add(iMaxPosition);
                                        aaiTiming[T3_ARRAY].add(i);
                                    }
                                }
                            } else if (value > fMaximumStairs) {
                                fMaximumStairs = value;
                                iMaxPosition = i;
                                fThreshold = fAVerage;
                            }
                            break;
                    }
                }
                // For each gap from the end of beat k-1 (T3) to the start of beat k (T1), scans
                // row 3 with the same state machine and keeps the start and end of the highest
                // positive lobe. If none is found, both positions are stored as 0, and the later
                // results skip those entries.
                int iT5Pos=0, iT6Pos=0;
                iErrorT5T6=0;
                int iPairs=Math.min(aaiTiming[T1_ARRAY].size(), aaiTiming[T3_ARRAY].size());
                for(int k=1; k<iPairs; k++) {
                    int iStart=aaiTiming[T3_ARRAY].get(k-1);
                    int iStop=aaiTiming[T1_ARRAY].get(k);
                    iStage=0;
                    iT5Pos=0;
                    iT6Pos=0;
                    float fLocalMaximum=0;   // наибольший локальный пик в интервале
                    for(int i=iStart; i<iStop; i++) {
                        float value=aafValue[3][i];
                        if(sharedPref.getInt("DEBUG_MODE", 0)>0)
                            aafValue[6][i]=value;
                        switch(iStage) {
                            case 0:
                                if (value < 0)
                                    iStage = 1;
                                break;
                            case 1:
                                if (value > 0) {
                                    iStage = 2;
                                    fMaximumStairs = 0;
                                    iBeginPosition = i;
                                }
                                break;
                            case 2:
                                if (value < 0) {
                                    iStage = 1;
                                    if (fMaximumStairs > fLocalMaximum) {
                                        fLocalMaximum=fMaximumStairs;
                                        iT5Pos=iBeginPosition;
                                        iT6Pos=i;
                                    }
                                } else if (value > fMaximumStairs) {
                                    fMaximumStairs = value;
                                }
                                break;
                        }
                    }
                    if(iT5Pos==0)
                        iErrorT5T6++;
                    // Entry k-1 of T5 and T6 describes the gap after beat k-1, so T5[i] and T6[i]
                    // pair with T3[i].
                    aaiTiming[T5_ARRAY].add(iT5Pos);
                    aaiTiming[T6_ARRAY].add(iT6Pos);
                }
                boolean bCheck0=(sharedPref.getInt("CHECK_RESULT0", 0)>0);
                boolean bCheck1=(sharedPref.getInt("CHECK_RESULT1", 0)>0);
                // Each beat start to the next beat start gives T17[i-1] in samples and a rate of
                // 60/(samples*fTimePerSample). For example, 80 samples at 0.01 s gives 75 per
                // minute.
                for(int i=1; i<aaiTiming[T1_ARRAY].size(); i++) {
                    int iStart=aaiTiming[T1_ARRAY].get(i-1);
                    int iStop=aaiTiming[T1_ARRAY].get(i);
                    if(bCheck1)
                        aafResult[OXIMETER_RESULT_ARRAY].add(CalcOxygenSaturation(iStart, iStop));
                    iStop-=iStart;
                    aaiTiming[T17_ARRAY].add(iStop);
                    float value=60/(iStop*fTimePerSample);
                    if(bCheck0)
                        aafResult[PULSE_PERIOD_RESULT_ARRAY].add(value);
                }
                if(sharedPref.getInt("CHECK_RESULT2", 0)>0) {
                    // The height resource value is divided by 100 and then by the time from T3 to
                    // T6. For example, 175 and a gap of 25 samples at 0.01 s give 1.75/0.25 = 7.
                    float fHeight=context.getResources().getIntArray(R.array.integer_body_height)[sharedPref.getInt("HEIGHT", 0)]/100f;
                    iPairs=Math.min(aaiTiming[T3_ARRAY].size(), aaiTiming[T6_ARRAY].size());
                    for (int i=0; i<iPairs; i++) {
                        int iT6=aaiTiming[T6_ARRAY].get(i);
                        if(iT6==0)
                            continue;
                        float value=(fHeight/((iT6-aaiTiming[T3_ARRAY].get(i))*fTimePerSample));
                        aafResult[SI_RESULT_ARRAY].add(value);
                    }
                }
                if(sharedPref.getInt("CHECK_RESULT3", 0)>0) {
                    iPairs=Math.min(aaiTiming[T1_ARRAY].size(), aaiTiming[T2_ARRAY].size());
                    iPairs=Math.min(iPairs, aaiTiming[T3_ARRAY].size());
                    for (int i=0; i<iPairs; i++) {
                        // The values of row 1 at beat start (T), maximum (A) and end (C) give
                        // 100*(C-A)/(C-T). For example, T=-50, A=40 and C=-10 give -125.
                        float fTby=aafValue[1][aaiTiming[T1_ARRAY].get(i)];
                        float fAby=aafValue[1][aaiTiming[T2_ARRAY].get(i)];
                        float fCby=aafValue[1][aaiTiming[T3_ARRAY].get(i)];
                        float value=100*(fCby-fAby)/(fCby-fTby);
                        aafResult[AI_RESULT_ARRAY].add(value);
                    }
                }
                if(sharedPref.getInt("CHECK_RESULT4", 0)>0) {
                    iPairs=Math.min(aaiTiming[T1_ARRAY].size(), aaiTiming[T2_ARRAY].size());
                    for (int i=0; i<iPairs; i++) {
                        float value=(aaiTiming[T2_ARRAY].get(i)-aaiTiming[T1_ARRAY].get(i)) * fTimePerSample;
                        aafResult[T12_RESULT_ARRAY].add(value);
                    }
                }
                if(sharedPref.getInt("CHECK_RESULT5", 0)>0) {
                    iPairs=Math.min(aaiTiming[T1_ARRAY].size(), aaiTiming[T2_ARRAY].size());
                    iPairs=Math.min(iPairs, aaiTiming[T17_ARRAY].size());
                    for (int i=0; i<iPairs; i++) {
                        // The subtraction is done on int and multiplied by 100f before the
                        // division, so the result is a float percentage of the beat length T17[i].
                        float value=100f*(aaiTiming[T2_ARRAY].get(i)-aaiTiming[T1_ARRAY].get(i))/aaiTiming[T17_ARRAY].get(i);
                        aafResult[T12_T_RATIO_RESULT_ARRAY].add(value);
                    }
                }
                if(sharedPref.getInt("CHECK_RESULT6", 0)>0) {
                    iPairs=Math.min(aaiTiming[T1_ARRAY].size(), aaiTiming[T3_ARRAY].size());
                    for (int i=0; i<iPairs; i++) {
                        float value=(aaiTiming[T3_ARRAY].get(i)-aaiTiming[T1_ARRAY].get(i)) * fTimePerSample;
                        aafResult[T13_RESULT_ARRAY].add(value);
                    }
                }
                if(sharedPref.getInt("CHECK_RESULT7", 0)>0) {
                    iPairs=Math.min(aaiTiming[T1_ARRAY].size(), aaiTiming[T3_ARRAY].size());
                    iPairs=Math.min(iPairs, aaiTiming[T17_ARRAY].size());
                    for (int i=0; i<iPairs; i++) {
                        float value=100f*(aaiTiming[T3_ARRAY].get(i)-aaiTiming[T1_ARRAY].get(i))/aaiTiming[T17_ARRAY].get(i);
                        aafResult[T13_T_RATIO_RESULT_ARRAY].add(value);
                    }
                }
                // T3 to T6 in time units; gaps without a lobe (T6 equal to 0) are skipped, so this
                // series can be shorter than the beat count.
                if(sharedPref.getInt("CHECK_RESULT8", 0)>0) {
                    iPairs=Math.min(aaiTiming[T3_ARRAY].size(), aaiTiming[T6_ARRAY].size());
                    for (int i=0; i<iPairs; i++) {
                        int iT6=aaiTiming[T6_ARRAY].get(i);
                        if(iT6==0)
                            continue;
                        float value=(iT6-aaiTiming[T3_ARRAY].get(i)) * fTimePerSample;
                        aafResult[T36_RESULT_ARRAY].add(value);
                    }
                }
                if(sharedPref.getInt("CHECK_RESULT9", 0)>0) {
                    iPairs=Math.min(aaiTiming[T3_ARRAY].size(), aaiTiming[T6_ARRAY].size());
                    iPairs=Math.min(iPairs, aaiTiming[T17_ARRAY].size());
                    for (int i=0; i<iPairs; i++) {
                        int iT6=aaiTiming[T6_ARRAY].get(i);
                        if(iT6==0)
                            continue;
                        float value=100f*(iT6-aaiTiming[T3_ARRAY].get(i))/aaiTiming[T17_ARRAY].get(i);
                        aafResult[T36_T_RATIO_RESULT_ARRAY].add(value);
                    }
                }
                // Uses row 1 at the lobe end T6 (E) against the beat start and end:
                // 100*(E-T)/(C-T).
                if(sharedPref.getInt("CHECK_RESULT10", 0)>0) {
                    iPairs=Math.min(aaiTiming[T3_ARRAY].size(), aaiTiming[T6_ARRAY].size());
                    iPairs=Math.min(iPairs, aaiTiming[T1_ARRAY].size());
                    for (int i=0; i<iPairs; i++) {
                        int iT6=aaiTiming[T6_ARRAY].get(i);
                        if(iT6==0)
                            continue;
                        float fTby=aafValue[1][aaiTiming[T1_ARRAY].get(i)];
                        float fCby=aafValue[1][aaiTiming[T3_ARRAY].get(i)];
                        float fEby=aafValue[1][iT6];
                        float value=100*(fEby-fTby)/(fCby-fTby);
                        aafResult[P16_P13_RATIO_RESULT_ARRAY].add(value);
                    }
                }
                // Time from the beat maximum to the beat end.
                if(sharedPref.getInt("CHECK_RESULT11", 0)>0) {
                    iPairs=Math.min(aaiTiming[T2_ARRAY].size(), aaiTiming[T3_ARRAY].size());
                    for (int i=0; i<iPairs; i++) {
                        float value=(aaiTiming[T3_ARRAY].get(i)-aaiTiming[T2_ARRAY].get(i)) * fTimePerSample;
                        aafResult[T23_RESULT_ARRAY].add(value);
                    }
                }
                // Time from the beat end to the start of the highest lobe in the following gap.
                if(sharedPref.getInt("CHECK_RESULT12", 0)>0) {
                    iPairs=Math.min(aaiTiming[T3_ARRAY].size(), aaiTiming[T5_ARRAY].size());
                    for (int i=0; i<iPairs; i++) {
                        int iT5=aaiTiming[T5_ARRAY].get(i);
                        if(iT5==0)
                            continue;
                        float value=(iT5-aaiTiming[T3_ARRAY].get(i)) * fTimePerSample;
                        aafResult[T35_RESULT_ARRAY].add(value);
                    }
                }
                if(sharedPref.getInt("CHECK_RESULT13", 0)>0) {
                    iPairs=Math.min(aaiTiming[T3_ARRAY].size(), aaiTiming[T5_ARRAY].size());
                    iPairs=Math.min(iPairs, aaiTiming[T17_ARRAY].size());
                    for (int i=0; i<iPairs; i++) {
                        int iT5=aaiTiming[T5_ARRAY].get(i);
                        if(iT5==0)
                            continue;
                        float value=100f*(iT5-aaiTiming[T3_ARRAY].get(i))/aaiTiming[T17_ARRAY].get(i);
                        aafResult[T35_T_RATIO_RESULT_ARRAY].add(value);
                    }
                }
                // Distance from the beat start to the next lobe start, as a percentage of the beat
                // length.
                if(sharedPref.getInt("CHECK_RESULT14", 0)>0) {
                    iPairs=Math.min(aaiTiming[T1_ARRAY].size(), aaiTiming[T5_ARRAY].size());
                    iPairs=Math.min(iPairs, aaiTiming[T17_ARRAY].size());
                    for (int i=0; i<iPairs; i++) {
                        int iT5=aaiTiming[T5_ARRAY].get(i);
                        if(iT5==0)
                            continue;
                        float value=100f*(iT5-aaiTiming[T1_ARRAY].get(i))/aaiTiming[T17_ARRAY].get(i);
                        aafResult[T15_T17_RATIO_RESULT_ARRAY].add(value);
                    }
                }
                // The column count comes from a resource array indexed by COLUMN_NUMBER, whose
                // default index is 1.
                int iColumnNumber=context.getResources().getIntArray(R.array.integer_column_number)[sharedPref.getInt("COLUMN_NUMBER", 1)];
                for(int i=0; i<RESULT_ARRAYS; i++)
                    if(sharedPref.getInt("CHECK_RESULT"+i, 0)>0)
                        GetStatistics(i, iColumnNumber);
            }
        }
    }

    /**
     * Allocates zero-filled histogram rows first, so an enabled but empty series still gets zero
     * counts while its mean, median, range and deviation stay 0. The median is the upper middle
     * value, for example index 2 of 4. The deviation divides by n.
     */
    private static void GetStatistics(int iResultArrayNumber, int iColumnNumber)
    {
        aaafStatResult[iResultArrayNumber][0]=new float[iColumnNumber];
        aaafStatResult[iResultArrayNumber][1]=new float[iColumnNumber];
        if(aafResult[iResultArrayNumber].size()==0)
            return;
        int iSize=aafResult[iResultArrayNumber].size();
        float fValue;
        List<Float> afList=new ArrayList<Float>(aafResult[iResultArrayNumber]);
        Collections.sort(afList);
        afStatMeadian[iResultArrayNumber]=afList.get(iSize/2);
        float fMin=afList.get(0);
        float fMax=afList.get(iSize-1);
        afStatRange[iResultArrayNumber]=fMax-fMin;
        float fSumm=0;
        for(int j=0; j<iSize; j++)
            fSumm+=afList.get(j);
        afStatMean[iResultArrayNumber]=fSumm/iSize;
        fSumm=0;
        for(int j=0; j<iSize; j++) {
            fValue=aafResult[iResultArrayNumber].get(j);
            fSumm+=(fValue-afStatMean[iResultArrayNumber])*(fValue-afStatMean[iResultArrayNumber]);
        }
        afStatDeviation[iResultArrayNumber]=(float) (Math.sqrt(fSumm/iSize));
        // Columns have equal width starting at the minimum, and the last column also takes the
        // maximum. For example, values 1..10 in 3 columns give counts 3, 3 and 4. A zero range
        // puts every value in the last column.
        float fStep=afStatRange[iResultArrayNumber]/iColumnNumber;
        float fStart=fMin;
        for(int i=0; i<iColumnNumber; i++) {
            float fStop=fStart+fStep;
            aaafStatResult[iResultArrayNumber][0][i]=fStart;
            for (int j = 0; j < iSize; j++) {
                fValue = aafResult[iResultArrayNumber].get(j);
                if (fValue >= fStart && (fValue < fStop || i == iColumnNumber-1))  // the maximum in the last column
                    aaafStatResult[iResultArrayNumber][1][i]++;
            }
            fStart+=fStep;
        }
    }

    /**
     * Converts a percentage of the estimated period into samples, rounding half up. For example,
     * 10% of 0.8 s at 0.01 s per sample gives 8.
     */
    private static int GetDiffShift(int iPercent) {
        float fDiffShift=(fEstimatedPeriod*iPercent)/100;
        return (int)((fDiffShift)/fTimePerSample+0.5f);
    }

    /**
     * Divides every value by the row maximum over 100, so the largest value becomes 100 and
     * negative values keep their proportion. The shared display min and max are widened along the
     * way.
     */
    private static void Normalization(int iArrayToNormalization) {
        int iSize=aafValue[iArrayToNormalization].length;
        float fMax=0;
        float fValue;
        for(int j=0; j<iSize; j++) {
            fValue= aafValue[iArrayToNormalization][j];
            if(fValue>fMax)
                fMax=fValue;
        }
        fMax/=NORMALIZATION_VALUE;
        for(int j=0; j<iSize; j++) {
            fValue=aafValue[iArrayToNormalization][j]/fMax;
            aafValue[iArrayToNormalization][j]=fValue;
            // Both extremes equal to zero mean the range is not yet seeded; Calc resets them to
            // zero before the first call.
            if(fMaxNormalization==0 && fMinNormalization==0) {
                fMinNormalization=fValue;
                fMaxNormalization=fValue;
            } else {
                if(fValue>fMaxNormalization)
                    fMaxNormalization=fValue;
                if(fValue<fMinNormalization)
                    fMinNormalization=fValue;
            }
        }
    }

    /**
     * Smooths row 1 with a moving average that moves 1/16 of the gap per sample and counts its
     * upward zero crossings. The period is fTimeTotal divided by that count; for example, 60 s
     * with 75 crossings gives 0.8 s. It also sets fTimePerSample; for example, 60 s over 6000
     * samples gives 0.01.
     */
    private static void CalcEstimatePeriod() {
        int iSize= aafValue[1].length;
        int iPlus=0;
        float fCurrentAverage= aafValue[1][0];
        float fK=16;
        float fDiffCurrentAverage;
        boolean bUp;
        // A first value of exactly zero starts in the down state, so a later rise above zero
        // counts as a crossing.
        if(fCurrentAverage>0.0f)
            bUp=true;
        else
            bUp=false;
        for (int j = 1; j< iSize; j++) {
            fDiffCurrentAverage=( aafValue[1][j]- fCurrentAverage)/fK;
            fCurrentAverage+= fDiffCurrentAverage;
            if(bUp) {
                if (fCurrentAverage < 0)
                    bUp=false;
            } else {
                if (fCurrentAverage > 0) {
                    bUp = true;
                    iPlus++;
                }
            }
        }
        if(iPlus==0)
            fEstimatedPeriod =0;
        else
            fEstimatedPeriod = fTimeTotal/iPlus;
        fTimePerSample= fTimeTotal/ iSize;
    }

    /**
     * Builds a label from the source selected by the STORAGE preference, which is replaced by the
     * new-measure text when bNewData is set, followed by the file name. Debug mode appends the
     * total time and the estimated period.
     */
    public static String GetDataName(Context context) {
        String sRes="";
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String sSource=asSource[sharedPref.getInt("STORAGE", 0)];
        String sName=": \n" +sFileName;
        if(bNewData)
            sSource=context.getString(R.string.text_heart_rate_new_measure);
        sRes+=context.getString(R.string.text_heart_rate_data_info)+": "+sSource+sName;
        if(sharedPref.getInt("DEBUG_MODE", 0)>0) {
            sRes += "   Tmp data: "+fTimeTotal+","+fEstimatedPeriod;
        }
        return sRes;
    }
}
