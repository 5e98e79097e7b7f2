package com.norritix.serge.librarybase;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

// The recordings CMedia writes in CGlobal.sPATH_STORAGE, one file each, named by getFileName:
// <yyyy-MM-dd>_<media>_<HHmmssSSS>.<ext>, media as iCurrentMedia (0,1 video of camera 0/1; 2,3 pictures of camera 0/1; 4 sound).
// Static without a context, so the media labels are fixed here.
public class CMediaInfo
{
	public static final String[] asMEDIA_NAME={"Video, camera 0","Video, camera 1","Pictures, camera 0","Pictures, camera 1","Sound"};
	private static final String[] asEXT={"mp4","mp4","jpg","jpg","m4a"};
	private static final String PATTERN="\\d{4}-\\d\\d-\\d\\d_[0-4]_\\d{9}\\..+";
	private static final int PICTURE_TIME=1000;	// pictures have no duration: each counts 1 s, as CTabPlay shows one a tick

	public static String[] asDate=new String[0];	// dates with recordings, newest first
	public static String[] asMedia=new String[0];	// media of the current date
	public static int iCurrentMedia=-1;
	public static int iCurrentPoint=0;				// the current file
	private static int iCurrentDate=0;
	private static int[] aiMedia=new int[0];		// media numbers of asMedia
	private static String[] asFile=new String[0];	// files of the current date and media, oldest first
	private static int[] aiDuration=new int[0];		// ms

	public static String getFileName(int media,long time)
	{
		return CGlobal.sPATH_STORAGE+new SimpleDateFormat("yyyy-MM-dd_'"+media+"'_HHmmssSSS",Locale.US).format(new Date(time))+"."+asEXT[media];
	}

	private static String[] List()
	{
		String[] as=new File(CGlobal.sPATH_STORAGE).list(new FilenameFilter()
		{
			public boolean accept(File dir,String name) { return name.matches(PATTERN); }
		});
		if(as==null) return new String[0];
		Arrays.sort(as);
		return as;
	}

	private static String CurrentDate() { return iCurrentDate>=0&&iCurrentDate<asDate.length?asDate[iCurrentDate]:"-"; }

	public static void Fill()
	{
		TreeSet<String> set=new TreeSet<String>(Collections.<String>reverseOrder());
		for(String s:List()) set.add(s.substring(0,10));
		asDate=set.toArray(new String[0]);
		setCurrent(0,-1);
		getMediaArray();
		setCurrent(0,0);
	}

	public static void getMediaArray()
	{
		boolean[] ab=new boolean[asMEDIA_NAME.length];
		for(String s:List()) if(s.startsWith(CurrentDate()+"_")) ab[s.charAt(11)-'0']=true;
		ArrayList<Integer> list=new ArrayList<Integer>();
		for(int i=0;i<ab.length;i++) if(ab[i]) list.add(i);
		aiMedia=new int[list.size()];
		asMedia=new String[list.size()];
		for(int i=0;i<aiMedia.length;i++) asMedia[i]=asMEDIA_NAME[aiMedia[i]=list.get(i)];
	}

	// date: position in asDate; media: position in asMedia, <0 sets only the date
	public static void setCurrent(int date,int media)
	{
		iCurrentDate=date;
		if(media<0) return;
		iCurrentMedia=media<aiMedia.length?aiMedia[media]:-1;
		ArrayList<String> list=new ArrayList<String>();
		for(String s:List()) if(s.startsWith(CurrentDate()+"_"+iCurrentMedia+"_")) list.add(CGlobal.sPATH_STORAGE+s);
		asFile=list.toArray(new String[0]);
		aiDuration=new int[asFile.length];
		for(int i=0;i<asFile.length;i++) aiDuration[i]=iCurrentMedia==2||iCurrentMedia==3?PICTURE_TIME:Duration(asFile[i]);
		iCurrentPoint=0;
	}

	private static int Duration(String path)
	{
		MediaMetadataRetriever r=new MediaMetadataRetriever();
		try
		{
			r.setDataSource(path);
			String s=r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return Integer.parseInt(s);
		}
		catch(Exception e) { return 0; }
		finally
		{
			try { r.release(); } catch(Exception e) {}
		}
	}

	public static int getPointMax() { return asFile.length; }

	public static String getCurrentFile() { return iCurrentPoint>=0&&iCurrentPoint<asFile.length?asFile[iCurrentPoint]:""; }

	public static String getNextFile()
	{
		if(iCurrentPoint+1>=asFile.length) return "";
		return asFile[++iCurrentPoint];
	}

	public static String getPrevFile()
	{
		if(iCurrentPoint<=0||iCurrentPoint>asFile.length) return "";
		return asFile[--iCurrentPoint];
	}

	public static int getDurationTotal()
	{
		int n=0;
		for(int d:aiDuration) n+=d;
		return n;
	}

	public static int getDurationToCurrent()
	{
		int n=0;
		for(int i=0;i<iCurrentPoint&&i<aiDuration.length;i++) n+=aiDuration[i];
		return n;
	}

	// makes current the file that plays at ms from the start of the first
	public static void setSeekCurrentPoint(int ms)
	{
		int n=0;
		for(iCurrentPoint=0;iCurrentPoint<aiDuration.length-1;iCurrentPoint++)
		{
			n+=aiDuration[iCurrentPoint];
			if(ms<n) break;
		}
	}
}
