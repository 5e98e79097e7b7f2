/*
 * Plays back the media files that CMediaInfo lists for a chosen date, in a tab fragment. Kinds 0
 * and 1 play in the VideoView, kind 4 in a MediaPlayer with both views hidden, and kinds 2 and 3
 * show images one by one. The date spinner and up to three radio buttons pick the file set, and
 * Update rebuilds the controls from it. A CTimer drives playback through iTimerState: the buttons
 * and seek bar set the state, and each tick either starts the current file or tracks progress and
 * refreshes the info line.
 */
package com.norritix.serge.librarybase.Tabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.norritix.serge.librarybase.CGlobal;
import com.norritix.serge.librarybase.CMediaInfo;
import com.norritix.serge.librarybase.CTimer;
import com.norritix.serge.librarybase.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CTabPlay extends Fragment 
{
	private final static String TAG="TAB_PLAY";
	Context context;
	private Spinner mSpinnerDate;
	private RadioButton[] amRadioButton;
	private VideoView mVideoView;
	private ImageView mImageView;
	private SeekBar mSeekBar;
	private TextView mTextViewInfo; 
	private CTimer mTimer;
	/**
	 * 0 means stopped, 1 means the next tick calls DoPlay on the current file, and 2 means a file
	 * is playing and ticks only track it.
	 */
	private int iTimerState;
	/**
	 * Only checked for the image kinds, where it stops ticks from advancing to the next image.
	 * StopTimer clears it.
	 */
	private boolean bPause = false;
	/**
	 * The last-modified time of the playing file, used as the start time for the clock in
	 * UpdateInfo.
	 */
	private long lTimeOfFile;
	private int iCurrentTimeInFile;
	/**
	 * A millisecond offset into the next file that DoPlay starts. Set by a seek-bar drop and
	 * cleared to 0 by DoPlay.
	 */
	private int iAddSeek=0;
	private MediaPlayer mMediaPlayer;
	
	@Override
	public void onResume()
	{
		super.onResume();
		Log.i(TAG,"onResume");
		// Bits 1 and 2 both set, so the date spinner and the radio buttons are both rebuilt.
		Update(3);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		StopTimer();
		mMediaPlayer.release();	// onCreateView makes a new one
	}

	@Override
	public void setMenuVisibility(boolean visible)
	{
		super.setMenuVisibility(visible);
		if(visible && isVisible())	//shown by the pager: what was recorded meanwhile
		{
			CMediaInfo.Fill();
			Update(3);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,	Bundle savedInstanceState)
	{
		Log.i(TAG,"onCreateView");
		context = getActivity(); 
		View v = inflater.inflate(R.layout.tab_play,parent,false);
		CMediaInfo.Fill();
		mMediaPlayer= new MediaPlayer();
		mSpinnerDate = (Spinner)v.findViewById(R.id.spinner1);
		mSpinnerDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
	    {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	        {
	        	Stop();
	        	// Only bit 2 is set, so the spinner keeps the new choice and only the kind buttons
	        	// are refilled for that date.
	        	Update(2);
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        }
	    });
		mSeekBar = (SeekBar)v.findViewById(R.id.seekBar);       
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) 
			{
				// Only user drags refresh the text. Progress set by the timer goes through onTick,
				// which calls UpdateInfo itself.
				if(fromUser==true)
					UpdateInfo();
			}
			public void onStartTrackingTouch(SeekBar seekBar){}
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				//Point
				switch(CMediaInfo.iCurrentMedia)
				{
					case 2:
					case 3:
						CMediaInfo.iCurrentPoint=seekBar.getProgress();
						break;
				}
				//Video/Sound
				switch(CMediaInfo.iCurrentMedia)
				{
					// Progress here is milliseconds across all files. The setter picks the current
					// file, and the remainder after the files before it becomes the offset. For
					// example, if the files before it total 60000, a drop at 90000 gives iAddSeek
					// 30000.
					case 0:
					case 1:
					case 4:
						CMediaInfo.setSeekCurrentPoint(seekBar.getProgress());
						iAddSeek=seekBar.getProgress()-CMediaInfo.getDurationToCurrent();
						break;
				}
				// A playing file is restarted on the next tick at the new file and offset. A
				// stopped timer stays stopped.
				if(iTimerState==2) iTimerState=1;
			}
		});
		
		mImageView = (ImageView)v.findViewById(R.id.imageView);
		mVideoView = (VideoView)v.findViewById(R.id.videoView);
		mTextViewInfo = (TextView)v.findViewById(R.id.textView);
		iTimerState=0;
		bPause = false;
		mTimer=new CTimer(1000){
			@Override
			public void onTimeOut() {}

			@Override
			public void onTick()
			{
				// Ticks only keep coming after RestartTimer has started the timer, which is also
				// what sets state 1.
				switch(iTimerState)
				{
					case 1: //start
						DoPlay(CMediaInfo.getCurrentFile()); 
						break;
					case 2: //started
						switch(CMediaInfo.iCurrentMedia)
						{
							case 0:
							case 1:
								iCurrentTimeInFile=mVideoView.getCurrentPosition();
								// The bar spans all files, so the position in the current file is
								// added to the length of the files before it.
								mSeekBar.setProgress(CMediaInfo.getDurationToCurrent()+iCurrentTimeInFile);
								UpdateInfo();
								return;
							case 2:
							case 3:
								// Each tick while not paused moves to the next image. DoNext sets
								// state 1, so the following tick shows it.
								if(bPause==false) DoNext();
								UpdateInfo();
								return;
							case 4:
								iCurrentTimeInFile=mMediaPlayer.getCurrentPosition();
								mSeekBar.setProgress(CMediaInfo.getDurationToCurrent()+iCurrentTimeInFile);
								UpdateInfo();
								return;
							default:
								UpdateInfo();
								return;
						}
					default:
						break;
				}
				UpdateInfo();
			}
		};
		//PLAY
		Button buttonPlay = (Button)v.findViewById(R.id.buttonPlay);
		buttonPlay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				bPause = false;
				// Play starts over from the first point once the last one has been reached.
				if(CMediaInfo.iCurrentPoint>=CMediaInfo.getPointMax()-1) CMediaInfo.iCurrentPoint=0;
				RestartTimer();
			}
		});
		//PAUSE
		Button buttonPause = (Button)v.findViewById(R.id.buttonPause);
		buttonPause.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch(CMediaInfo.iCurrentMedia)
				{
					case 0:
					case 1:
						if(mVideoView.isPlaying())
							mVideoView.pause();
						else
							mVideoView.start();
						break;
					case 4:
						if(mMediaPlayer.isPlaying())
							mMediaPlayer.pause();
						else
							mMediaPlayer.start();
						break;
					case 2:
					case 3:
						// The image kinds have no player, so pause only blocks the automatic
						// advance in onTick.
						bPause = !bPause;
						break;
				}
			}
		});
		//STOP
		Button buttonStop = (Button)v.findViewById(R.id.buttonStop);
		buttonStop.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Stop();
			}
		});
		//NEXT
		Button buttonNext = (Button)v.findViewById(R.id.buttonNext);
		buttonNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch(CMediaInfo.iCurrentMedia)
				{
					case 0:
					case 1:
					case 4:
						break;
					case 2:
					case 3:
						// After stepping, the image slideshow stays on the new image instead of
						// advancing on each tick. RestartTimer does not clear this flag.
						bPause = true; //Stop
						break;
				}
				DoNext();
			}
		});
		//PREV
		Button buttonPrev = (Button)v.findViewById(R.id.buttonPrev);
		buttonPrev.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String s=CMediaInfo.getPrevFile();
				switch(CMediaInfo.iCurrentMedia)
				{
					case 0:
					case 1:
					case 4:
						break;
					case 2:
					case 3:
						bPause = true; //Stop
						break;
				}
				// An empty name means no earlier file, and playback is left as it is. Otherwise
				// the timer plays the current file on its next tick.
				if(s.length()>0) 
					RestartTimer(); 
			}
		});
		
		amRadioButton=new RadioButton[3];
		for(int i=0;i<3;i++)
		{
			// The ids are looked up by name, radioButton0 to radioButton2, so the layout must use
			// those names.
			int radioButtonID = context.getResources().getIdentifier("radioButton"+String.valueOf(i),"id", context.getPackageName());
			amRadioButton[i] = (RadioButton)v.findViewById(radioButtonID);		
			final int index=i;
			amRadioButton[i].setOnClickListener(new android.view.View.OnClickListener() 
            {
                public void onClick(View view)
                {
                	if(amRadioButton[index].isChecked()==true)
                	{	
                		// Mode 0 keeps the spinner and the buttons and only reapplies the checked
                		// kind.
                		Update(0);
                	}
                }
            });
		}
		
		return v;
	}
	
	private void Stop()
	{
		StopTimer();
		switch(CMediaInfo.iCurrentMedia)
		{
			case 0:
			case 1:
				if(mVideoView.isPlaying())
					mVideoView.stopPlayback();
				break;
			case 4:
				if(mMediaPlayer.isPlaying())
					mMediaPlayer.stop();
				break;
		}
	}
	
	private void DoPlay(String filename)
	{
		Log.i(TAG,"DoPlay: "+filename);
		File file = new File(filename);
		// Taken before the kind switch, so the image kinds also get a timestamp for the info line.
		lTimeOfFile=file.lastModified();
		switch(CMediaInfo.iCurrentMedia)
		{
			case 0:
			case 1:
				try
				{
					mVideoView.setVideoPath(filename);
					if(iAddSeek>0)
					{
						// A zero offset skips the seek. Unlike the MediaPlayer path, the offset is
						// not checked against the duration.
						mVideoView.seekTo(iAddSeek);
						Log.i(TAG,"iAddSeek="+String.valueOf(iAddSeek));
					}
					mVideoView.start();
					mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
					{
						@Override
						public void onCompletion(MediaPlayer cmp)
						{
							DoNext();
						}
					});
				} 
				catch (Exception e) { e.printStackTrace(); }
				break;
			case 4:
				try
				{
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(filename);
					mMediaPlayer.prepare();
					if(iAddSeek>0 && iAddSeek<mMediaPlayer.getDuration())
					{
						mMediaPlayer.seekTo(iAddSeek);
						Log.i(TAG,"iAddSeek="+String.valueOf(iAddSeek));
					}
					mMediaPlayer.start();
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
					{
						@Override
						public void onCompletion(MediaPlayer cmp)
						{
							DoNext();
						}
					});
				} 
				catch (Exception e) { e.printStackTrace(); StopTimer(); return; }
				break;
			case 2:
			case 3:
				mSeekBar.setProgress(CMediaInfo.iCurrentPoint);
				mImageView.setImageBitmap(decodeSampledBitmapFromFile(file.getPath(),300,300));
				Log.i(TAG,"Play");
				break;
		}
		// Tracking restarts from the file's start, and the tick overwrites this with the real
		// position.
		iCurrentTimeInFile=0;
		UpdateInfo();
		// Only from this point do ticks track progress instead of starting the file again.
		iTimerState=2;
		iAddSeek=0;
	}
	
	private void DoNext()
	{
		String s=CMediaInfo.getNextFile();
		// An empty name means the list is exhausted, so playback stops and bPause is cleared.
		if(s.length()>0) 
			RestartTimer();
		else
		{
			StopTimer();
		}
		Log.i(TAG,"Next");
	}
	
	private void RestartTimer()
	{
		if(mTimer!=null)
		{			
			mTimer.stopTimer();
			mTimer.startTimer();
			// Set after startTimer so the first tick starts the current file.
			iTimerState=1;
		}
	}
	
	private void StopTimer()
	{
		bPause=false;
		if(mTimer!=null)
		{
			mTimer.stopTimer();
			iTimerState=0;
			Log.i(TAG,"Stop timer");
		}
	}
	
    /**
     * Decodes a downscaled copy to limit memory. The first pass reads only the image size.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename,int reqWidth, int reqHeight) 
    {
    	final BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(filename,options);
    	
    	final int height = options.outHeight; 
    	final int width = options.outWidth; 
    	int inSampleSize = 1; 
    	// Two bytes per pixel instead of four, which is enough for a preview.
    	options.inPreferredConfig = Bitmap.Config.RGB_565;
    	
    	if (height > reqHeight){
	    	
	    	// The width check below can replace the height ratio with a larger one. For example, a
	    	// 1200x900 image at 300x300 gives a height ratio of 3, then an expected width of 400,
	    	// which is more than 300, so 1200/300 gives 4.
	    	inSampleSize = Math.round((float)height / (float)reqHeight);
    	}
    	final int expectedWidth = width / inSampleSize; 
    	if (expectedWidth > reqWidth) { 
    		inSampleSize = Math.round((float)width / (float)reqWidth);
	    }
    	options.inSampleSize = inSampleSize; 
    	options.inJustDecodeBounds = false; 
    	return BitmapFactory.decodeFile(filename, options);
    }

	private String GetDateFormat(String fmt,long lData)
	{
		SimpleDateFormat formatter = new SimpleDateFormat(fmt, Locale.getDefault());
		Date lastModDate = new Date(lData);
		return formatter.format(lastModDate);
	}
	
	private void Update(int iMode)
	{
		Log.i(TAG,"Update");
		// Bit 1 reloads the date list into the spinner and selects the first entry if nothing is
		// selected.
		if(((iMode)&1)>0)
		{
			CGlobal.CreateSpinner(context,mSpinnerDate,CMediaInfo.asDate);
			if(mSpinnerDate.getSelectedItemPosition()<0) mSpinnerDate.setSelection(0);
		}
		// First set only the date, so getMediaArray can fill asMedia with the kinds available for
		// it.
		CMediaInfo.setCurrent(mSpinnerDate.getSelectedItemPosition(),-1);
		CMediaInfo.getMediaArray();
		if(((iMode)&2)>0)
		{
			for(int i=0;i<3;i++)
			{
				// If the date has fewer than three kinds, the unused buttons are hidden.
				if(i<CMediaInfo.asMedia.length)
				{
					amRadioButton[i].setVisibility(View.VISIBLE);
					amRadioButton[i].setText(CMediaInfo.asMedia[i]);
					if(i==0)
						amRadioButton[i].setChecked(true);
				}
				else
					amRadioButton[i].setVisibility(View.INVISIBLE);
			}
		}
		int iMedia=0;
		for(int i=0;i<3;i++) if(amRadioButton[i].isChecked()==true){iMedia=i;break;}
		// With no button checked, the first kind is used.
		CMediaInfo.setCurrent(mSpinnerDate.getSelectedItemPosition(),iMedia);
		mSeekBar.setProgress(0);
		switch(CMediaInfo.iCurrentMedia)
		{
			case 0:
			case 1:
				mVideoView.setVisibility(View.VISIBLE);
				mImageView.setVisibility(View.INVISIBLE);
				mSeekBar.setMax(CMediaInfo.getDurationTotal());
				break;
			case 2:
			case 3:
				mVideoView.setVisibility(View.INVISIBLE);
				mImageView.setVisibility(View.VISIBLE);
				// For images, one step is one point. The max is the last index, so UpdateInfo adds
				// 1 to both values.
				mSeekBar.setMax(CMediaInfo.getPointMax()-1);
				break;
			case 4:
				mVideoView.setVisibility(View.INVISIBLE);
				mImageView.setVisibility(View.INVISIBLE);
				mSeekBar.setMax(CMediaInfo.getDurationTotal());
				break;
		}
		UpdateInfo();
	}
	
	private void UpdateInfo()
	{
		Log.i(TAG,"UpdateInfo");
		String s="";
		switch(CMediaInfo.iCurrentMedia)
		{
			case 0:
			case 1:
			case 4:
				// Playback progress is in milliseconds. Adding the position in the file gives the
				// wall-clock time being played, and dividing by 1000 gives seconds for the
				// elapsed-time text.
				s+=GetDateFormat("dd-LLL-yyyy HH:mm:ss",lTimeOfFile+iCurrentTimeInFile);
				s+=" ";
				s+=DateUtils.formatElapsedTime(mSeekBar.getProgress()/1000);
				s+="/";
				s+=DateUtils.formatElapsedTime(mSeekBar.getMax()/1000);
				s+=" ";
				break;
			case 2:
			case 3:
				s+=GetDateFormat("dd-LLL-yyyy HH:mm:ss",lTimeOfFile);
				s+=" ";
				s+=String.valueOf(mSeekBar.getProgress()+1);
				s+="/";
				s+=String.valueOf(mSeekBar.getMax()+1);
				break;
		}
		s+=" ";
		// Shown for every kind, with the current point made one-based.
		s+=String.valueOf(CMediaInfo.iCurrentPoint+1);
		s+="/";
		s+=String.valueOf(CMediaInfo.getPointMax());
		s+=" ";
		mTextViewInfo.setText(s);
	}
}
