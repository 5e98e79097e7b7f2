/*
 * Binds the recording controls of a tab to the shared settings object CGlobal.mSettings.out and
 * drives one CMedia instance. onCreateView creates the CMedia and wires each spinner, check box,
 * seek bar and button. Each handler writes its value into the settings and then calls Update with
 * a bit mask that chooses what to save and what to refresh. onResume calls Update(0), which copies
 * the stored settings back into the controls and prepares the preview surface, so it needs the
 * views that onCreateView created. Adjust opens a dialog in which a 500 ms timer polls a level
 * from CMedia while a slider sets the threshold; dismissing the dialog stops the timer and the
 * media and saves the settings.
 */
package com.norritix.serge.librarybase.Tabs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.norritix.serge.librarybase.CGlobal;
import com.norritix.serge.librarybase.CMedia;
import com.norritix.serge.librarybase.CTimer;
import com.norritix.serge.librarybase.R;

public class CTabRecord extends Fragment
{
	private static final String TAG="TAB_RECORD";
	
	/**
	 * Set from getActivity in onCreateView and used by every handler, so handlers must not run
	 * before the view is created.
	 */
	private Context context;
	
	private TextView mTextView0;
	private TextView mTextView1;
	private TextView mTextView2;
	private SurfaceView mSurfaceView;
	
	private Switch mSwitchMain;
	private Spinner mSpinnerMediaRecord;
	private Spinner mSpinnerCamera;
	private Spinner mSpinnerQuality;
	private Spinner mSpinnerStorage;			
	
	private CheckBox mCheckPreview;		
	private CheckBox mCheckVOR;		
	private CheckBox mCheckMS;		
	
	private SeekBar mSeekBarPictureDelay;

	private CMedia mMedia;			
	
	@Override
	public void onResume()
	{
		super.onResume();
		Log.i(TAG,"onResume");
		// No bits are set, so Update takes its full reload branch.
		Update(0);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		context=getActivity();
		// A new CMedia is built each time the view is created, and it replaces any earlier one.
		mMedia=new CMedia(context);
				
		View view = inflater.inflate(R.layout.tab_record,container,false);

		mTextView0=(TextView)view.findViewById(R.id.textView0);
		mTextView1=(TextView)view.findViewById(R.id.textView1);
		mTextView2=(TextView)view.findViewById(R.id.textView2);
		// The fourth text view is handed to CMedia rather than kept here.
		mMedia.mTextView=(TextView)view.findViewById(R.id.textView3);
		
		mSurfaceView=(SurfaceView)view.findViewById(R.id.surfaceView);
		
		mSwitchMain=(Switch)view.findViewById(R.id.switch_main);
		mSwitchMain.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(mSwitchMain.isChecked()) mMedia.Start();
				else mMedia.Stop(context);
			}
		});		

		mSpinnerMediaRecord=(Spinner)view.findViewById(R.id.spinner0);
		mSpinnerMediaRecord.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position,long id)
			{
				// The guard stops a loop: Update(1) reloads every control, and its setSelection
				// fires this listener again with the stored value, so equal values end the chain.
				int n=mSpinnerMediaRecord.getSelectedItemPosition();
				if(n!=CGlobal.mSettings.out.iMediaRecord)
				{
					CGlobal.mSettings.out.iMediaRecord=n;
					Update(1);
				}
			}
			public void onNothingSelected(AdapterView<?> parent)
			{
				return;
			}
		});
		
		mSpinnerCamera=(Spinner)view.findViewById(R.id.spinner1);
		mSpinnerCamera.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position,long id)
			{
				int n=mSpinnerCamera.getSelectedItemPosition();
				if(n!=CGlobal.mSettings.out.iCamera)
				{
					CGlobal.mSettings.out.iCamera=n;
					Update(1);
				}
			}
			public void onNothingSelected(AdapterView<?> parent)
			{
				return;
			}
		});

		mSpinnerQuality=(Spinner)view.findViewById(R.id.spinner2);
		mSpinnerQuality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position,long id)
			{
				// There is no guard here, but bit 2 sends Update to its first branch, so a
				// selection fired by a reload only saves and never reloads again.
				CGlobal.mSettings.out.iQuality=mSpinnerQuality.getSelectedItemPosition();
				Update(2|1);
			}
			public void onNothingSelected(AdapterView<?> parent)
			{
				return;
			}
		});

		mSpinnerStorage=(Spinner)view.findViewById(R.id.spinner3);
		mSpinnerStorage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position,long id)
			{
				CGlobal.mSettings.out.iStorage=mSpinnerStorage.getSelectedItemPosition();
				// 4|1 is 5: 5&2 is 0 and 5&4 is 4, so the settings are saved and the folder and
				// storage sizes are redrawn.
				Update(4|1);
			}
			public void onNothingSelected(AdapterView<?> parent)
			{
				return;
			}
		});

		mCheckPreview=(CheckBox)view.findViewById(R.id.checkPreview);
		mCheckPreview.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				CGlobal.mSettings.out.bPreview=mCheckPreview.isChecked();
				// Update(1) takes the reload branch, so the preview surface is set up again for
				// the new setting.
				Update(1);
			}
		});
		
		mCheckVOR=(CheckBox)view.findViewById(R.id.check0);
		mCheckVOR.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				CGlobal.mSettings.out.bVOR=mCheckVOR.isChecked();
				Update(2|1);
			}
		});
		
		mCheckMS=(CheckBox)view.findViewById(R.id.check1);
		mCheckMS.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				CGlobal.mSettings.out.bMS=mCheckMS.isChecked();		
				Update(2|1);
			}
		});
		
		Button button=(Button)view.findViewById(R.id.buttonAdjustVOR);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// While the service check reports true, a message box is shown in place of the
				// level dialog.
				if(CMedia.IsRunningService(context))
				{
					CGlobal.MessageBoxSimple(context,"aaa","bbb");
				}
				else Adjust(0);
			}
		});
		
		button=(Button)view.findViewById(R.id.buttonAdjustMS);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(CMedia.IsRunningService(context))
				{
					CGlobal.MessageBoxSimple(context,"aaa","bbb");
				}
				else Adjust(1);
			}
		});

		mSeekBarPictureDelay=(SeekBar)view.findViewById(R.id.seekBar);
		// The picture delay ranges from 0 to 60, and Update shows it with a "sec" suffix.
		mSeekBarPictureDelay.setMax(60);
		mSeekBarPictureDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
			{
				// This also fires when Update's reload calls setProgress, which saves the settings
				// once more through bit 1.
				CGlobal.mSettings.out.iPictureDelay=mSeekBarPictureDelay.getProgress();
				Update(2|1);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		button=(Button)view.findViewById(R.id.button2);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CGlobal.DeleteFolder(context,CGlobal.sPATH_STORAGE,context.getString(R.string.text_default_dialog_title));
			}
		});
		
		button=(Button)view.findViewById(R.id.button3);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mMedia.release2();
			}
		});

		return view;
	}
			
	// type bits: 1 saves settings, 2 refreshes delay and VOR/MS, 4 refreshes storage sizes, neither reloads all controls
	private void Update(int type)
	{
		Log.i(TAG,"Update");
		
		// Saving runs before any refresh, so the stored settings already hold the value that the
		// handler has just written.
		if((type&1)>0) CGlobal.SaveSettings(context);
		
		if((type&2)>0)
		{
			mTextView2.setText((CGlobal.mSettings.out.iPictureDelay+" sec"));
			mMedia.UpdateVOR_MS();
		}
		else if((type&4)>0)
		{
			mMedia.getFolderStorageSize();			
			mTextView0.setText(String.valueOf(mMedia.iFolderSize)+" MB ");
			mTextView1.setText(String.valueOf(mMedia.iStorageSize)+" MB ");
		}
		
		else
		{
			// load data
			mSpinnerMediaRecord.setSelection(CGlobal.mSettings.out.iMediaRecord);		
			mSpinnerCamera.setSelection(CGlobal.mSettings.out.iCamera);		
			mSpinnerQuality.setSelection(CGlobal.mSettings.out.iQuality);
			mSpinnerStorage.setSelection(CGlobal.mSettings.out.iStorage);
			
			mCheckPreview.setChecked(CGlobal.mSettings.out.bPreview);	
			mCheckVOR.setChecked(CGlobal.mSettings.out.bVOR);		
			mCheckMS.setChecked(CGlobal.mSettings.out.bMS);		
			mSeekBarPictureDelay.setProgress(CGlobal.mSettings.out.iPictureDelay);
	
			// draw
			mMedia.setParam(CMedia.MODE_RECORD);
	
			// Record mode 1 disables the VOR check box and mode 2 disables the MS one, while every
			// other value enables both.
			if(CGlobal.mSettings.out.iMediaRecord==1) mCheckVOR.setEnabled(false);
			else mCheckVOR.setEnabled(true);
	
			if(CGlobal.mSettings.out.iMediaRecord==2)
			{
				mCheckMS.setEnabled(false);
				// In mode 2 the preview is stopped and released, and the surface is hidden.
				mMedia.StopPreview();
				mMedia.release2();
				mSurfaceView.setVisibility(SurfaceView.INVISIBLE);
			}
			else
			{				
				mCheckMS.setEnabled(true);
				mSurfaceView.setVisibility(SurfaceView.VISIBLE);
				// release2 runs before a new holder is passed, so each reload attaches the surface
				// again from a released state.
				mMedia.release2();
				mMedia.GetSurfaceHolder(mSurfaceView.getHolder());					
			}

		}

	}
	
	/**
	 * A type of 0 selects VOR and any other value selects MS, both for the CMedia mode and for the
	 * slider mapping in the timer.
	 */
	private void Adjust(final int type)
	{
		if(type==0) mMedia.setParam(CMedia.MODE_VOR);
		else mMedia.setParam(CMedia.MODE_MS);
		
		final FrameLayout v=new FrameLayout(context);
		final AlertDialog.Builder builder=new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.AlertDialogCustom))
			.setView(v)
			.setPositiveButton(R.string.text_button_ok,null);
		
		// The layout is inflated into v using the inflater of a dialog that is built and then
		// dropped; the dialog that builder.show makes later shows that same v.
		builder.create().getLayoutInflater().inflate(R.layout.media_adjust,v);
				
		final ProgressBar progressBar0=(ProgressBar)v.findViewById(R.id.progressBar0);
		final ProgressBar progressBar1=(ProgressBar)v.findViewById(R.id.progressBar1);
		final SeekBar seekBar=(SeekBar)v.findViewById(R.id.seekBar0);
		final TextView textView0=(TextView)v.findViewById(R.id.textView0);
		final TextView textView1=(TextView)v.findViewById(R.id.textView1);
		final TextView textView2=(TextView)v.findViewById(R.id.textView2);
		final TextView textView3=(TextView)v.findViewById(R.id.textView3);
		
		// Fires every 500 ms until the dismiss listener stops it.
		final CTimer timer=new CTimer(500)
		{
			@Override
			public void onTick()
			{
				Log.i(TAG,"onTick");
				
				if(type==0)
				{
					// The 0..40 slider maps to a threshold of -40..0, so progress 25 gives -15.
					// The level is shifted by 40 and clamped at 0: a level of -55 gives n=0 and
					// shows "-40dB", and a level of -10 gives n=30 and shows "-10dB".
					CGlobal.mSettings.out.iThreshold_VOR=seekBar.getProgress()-40;
					int n=mMedia.iLevel_VOR+40;
					if(n<0) n=0;
					progressBar0.setProgress(n);

					textView0.setText(String.valueOf(n-40)+"dB");
					textView1.setText(String.valueOf(CGlobal.mSettings.out.iThreshold_VOR)+"dB");
					textView2.setText(String.valueOf(mMedia.bOverThreshold));
				}
				else
				{
					// For MS the 0..50 slider value is the threshold itself, and the level goes to
					// the first or second bar depending on iCurrentCamera being 0.
					CGlobal.mSettings.out.iThreshold_MS=seekBar.getProgress();
					int n=mMedia.iLevel_MS;
					if(mMedia.iCurrentCamera==0)
					{
						progressBar0.setProgress(n);
						textView0.setText(String.valueOf(n)+"pt");
					}
					else
					{
						progressBar1.setProgress(n);
						textView3.setText(String.valueOf(n)+"pt");
					}
					textView1.setText(String.valueOf(CGlobal.mSettings.out.iThreshold_MS)+"pt");
					textView2.setText(String.valueOf(mMedia.bOverThreshold));
				}
			}
			@Override
			public void onTimeOut() {}
		};

		// The listener is set on the builder before show, so the dialog that show creates carries
		// it.
		builder.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{
				Log.i(TAG,"onDismiss");
				// The timer stops before the media, so no tick reads a level after Stop. Update(3)
				// then saves the threshold that the last tick wrote.
				timer.stopTimer();
				mMedia.Stop(context);
				Update(2|1);
			}
		});
		
		if(type==0)
		{
			progressBar0.setMax(40);
			seekBar.setMax(40);
			// Adding 40 inverts the tick's mapping: a stored threshold of -15 puts the slider at
			// 25.
			seekBar.setProgress(CGlobal.mSettings.out.iThreshold_VOR+40);
		}
		else
		{
			progressBar0.setMax(50);
			progressBar1.setMax(50);
			seekBar.setMax(50);
			seekBar.setProgress(CGlobal.mSettings.out.iThreshold_MS);
		}

		builder.show();
		
		// The media and the timer start only after the dialog is showing.
		mMedia.Start();
		timer.startTimer();
	}
	
	/**
	 * Sets the RUNNING_ALARM preference to 2 and shows a toast, both only when the preference does
	 * not already hold 2, so repeated calls toast once.
	 */
	private void StartService()
	{
		SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(context);		
		int n=sharedPreferences.getInt("RUNNING_ALARM",0);
		if(n!=2)
		{
			SharedPreferences.Editor editor=sharedPreferences.edit();
			editor.putInt("RUNNING_ALARM",2);
			// commit writes the change synchronously before the toast.
			editor.commit();
			
			// notify the user
			Toast.makeText(context,context.getString(R.string.text_start),Toast.LENGTH_LONG).show();
		}
	}

}
