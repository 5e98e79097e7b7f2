package com.norritix.serge.librarybase;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

// Recorder of CTabRecord: video (iMediaRecord 0), pictures every iPictureDelay s (1) or sound (2) from camera iCamera,
// into CGlobal.sPATH_STORAGE as CMediaInfo names them; gated by voice level (VOR, not for pictures) and/or motion
// (MS, not for sound). The recording runs in this object, not in a service; a mode set by setParam lasts one Start..Stop.
@SuppressWarnings("deprecation")
public class CMedia implements Camera.PreviewCallback, Camera.PictureCallback, SurfaceHolder.Callback
{
	/**
	 * The mode values are only compared with each other here; a mode set by setParam lasts until
	 * the next Stop.
	 */
	public static final int MODE_RECORD=16384;
	public static final int MODE_VOR=81;		// adjust voice level
	public static final int MODE_MS=98;		// adjust motion level
	private static final int PERIOD=500;		// ms
	private static final int RATE=8000;			// Hz of the voice level meter
	private static final int HOLD=20;			// a gated recording goes on 10 s after the level falls
	private static final int GRID=20;			// motion: GRID x GRID points of the frame
	private static final int MS_DIFF=24;		// luminance change of a moved point

	public TextView mTextView;
	public int iFolderSize, iStorageSize;		// MB
	public int iLevel_VOR=-90;					// dB of full scale (peak)
	public int iLevel_MS=0;						// % of points changed between frames
	public boolean bOverThreshold=false;
	public int iCurrentCamera=0;

	private static boolean bRunning=false;
	private Context context;
	private int iMode=MODE_RECORD, iMedia, iHold, iFiles, iOrientation;
	private boolean bStarted=false, bTaking=false;
	private long lPicture;
	private String sFile;
	private Camera mCamera;
	private Camera.Size mSize;
	private SurfaceTexture mTexture;
	private SurfaceHolder mHolder;
	private MediaRecorder mRecorder;
	private AudioRecord mAudio;
	/**
	 * One tick of the level meter: 8000 Hz * 500 ms / 1000 = 4000 samples.
	 */
	private short[] asAudio=new short[RATE*PERIOD/1000];
	private byte[] abFrame;
	private CTimer mTimer;

	public CMedia(Context context)
	{
		this.context=context;
		mTimer=new CTimer(PERIOD,PERIOD)		// the first tick a period after Start: the level meter's read then has its samples
		{
			@Override
			public void onTick() { Tick(); }
			@Override
			public void onTimeOut() {}
		};
		getFolderStorageSize();
	}

	/**
	 * Ignores the context. True only between Start and Stop in MODE_RECORD, never while a level is
	 * being adjusted.
	 */
	public static boolean IsRunningService(Context context) { return bRunning; }

	// media folder of the storage setting: 0 external storage, 1 internal memory
	public static void SetStoragePath(Context context)
	{
		CGlobal.sPATH_STORAGE=(CGlobal.mSettings.out.iStorage==1?context.getFilesDir()+File.separator:CGlobal.GetExternalSDCardPath(context))+"Media"+File.separator;
	}

	public void setParam(int mode)
	{
		iMode=mode;
		ShowState();
	}

	public void getFolderStorageSize()
	{
		SetStoragePath(context);
		File dir=new File(CGlobal.sPATH_STORAGE);
		CGlobal.CheckStorageDir(CGlobal.sPATH_STORAGE);
		long l=0;
		File[] af=dir.listFiles();
		if(af!=null) for(File f:af) l+=f.length();
		// Bytes to whole MB, rounded down: 3,145,728 bytes give 3.
		iFolderSize=(int)(l>>20);
		iStorageSize=(int)(dir.getUsableSpace()>>20);
	}

	public void Start()
	{
		// A second Start before Stop does nothing, so the counters and the open devices are kept.
		if(bStarted) return;
		iMedia=CGlobal.mSettings.out.iMediaRecord;
		// The camera is needed for motion and for video or pictures. Recording sound (iMedia 2)
		// needs no camera.
		boolean bCamera=iMode==MODE_MS||(iMode==MODE_RECORD&&iMedia!=2);
		ArrayList<String> list=new ArrayList<String>();
		if(bCamera) list.add(Manifest.permission.CAMERA);
		// The microphone is needed for the voice level and for video or sound, not for pictures.
		if(iMode==MODE_VOR||(iMode==MODE_RECORD&&iMedia!=1)) list.add(Manifest.permission.RECORD_AUDIO);
		if(iMode==MODE_RECORD&&CGlobal.mSettings.out.iStorage==0) list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// When this returns false nothing is opened and bStarted stays false, so Start has to be
		// called again.
		if(!CGlobal.CheckAndGetPermissions(context,list.toArray(new String[0]),1)) return;
		getFolderStorageSize();
		// A camera that fails to open leaves the object stopped. OpenCamera has already shown the
		// error.
		if(bCamera&&!OpenCamera()) return;
		bStarted=true;
		bRunning=iMode==MODE_RECORD;
		iHold=iFiles=iLevel_MS=0;
		iLevel_VOR=-90;
		// A negative time lets the first picture be taken at once (see Tick).
		lPicture=-1;
		// Without a previous frame, the first frame gives motion 0 instead of a difference from an
		// old image.
		abFrame=null;
		mTimer.startTimer();
		// This must come after bStarted is set: UpdateVOR_MS opens the meter only while started.
		UpdateVOR_MS();
	}

	public void Stop(Context context)
	{
		mTimer.stopTimer();
		if(mRecorder!=null) StopRecorder();
		ReleaseAudio();
		// This is read before iMode is reset below; the saved-files message is only for a
		// recording.
		boolean b=bStarted&&iMode==MODE_RECORD;
		bStarted=bRunning=bTaking=false;
		iMode=MODE_RECORD;
		// release2 does nothing while bStarted is true, so it must come after the reset. With the
		// preview setting on, the camera stays open for the preview.
		if(!CGlobal.mSettings.out.bPreview) release2();
		ShowState();
		if(b) Toast.makeText(context,context.getString(R.string.text_media_saved,iFiles,CGlobal.sPATH_STORAGE),Toast.LENGTH_LONG).show();
	}

	// keeps the voice level meter open while the mode and the settings need it (not while the recorder has the microphone)
	public void UpdateVOR_MS()
	{
		boolean b=bStarted&&mRecorder==null&&(iMode==MODE_VOR||(iMode==MODE_RECORD&&CGlobal.mSettings.out.bVOR&&iMedia!=1));
		if(b&&mAudio==null)
		{
			mAudio=new AudioRecord(MediaRecorder.AudioSource.MIC,RATE,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT,
					Math.max(AudioRecord.getMinBufferSize(RATE,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT),RATE*4));
			// If initialization fails the meter is dropped and iLevel_VOR keeps its last value.
			if(mAudio.getState()==AudioRecord.STATE_INITIALIZED) mAudio.startRecording();
			else ReleaseAudio();
		}
		else if(!b) ReleaseAudio();
		ShowState();
	}

	private void Tick()
	{
		if(mAudio!=null)
		{
			// A negative n (read error) skips the loop, so p stays 0 and the level is -90.
			int n=mAudio.read(asAudio,0,asAudio.length), p=0;	// a tick's samples, buffered since the last one
			// asAudio[i] is widened to int before abs, so -32768 gives 32768 (0 dB), not a
			// negative value.
			for(int i=0;i<n;i++) p=Math.max(p,Math.abs(asAudio[i]));
			iLevel_VOR=dB(p);
		}
		else if(mRecorder!=null) iLevel_VOR=dB(mRecorder.getMaxAmplitude());
		boolean bVOR=iMode==MODE_VOR||(iMode==MODE_RECORD&&CGlobal.mSettings.out.bVOR&&iMedia!=1);
		boolean bMS=iMode==MODE_MS||(iMode==MODE_RECORD&&CGlobal.mSettings.out.bMS&&iMedia!=2);
		// With neither gate enabled the level always counts as over, so recording is continuous.
		bOverThreshold=(!bVOR&&!bMS)||(bVOR&&iLevel_VOR>=CGlobal.mSettings.out.iThreshold_VOR)||(bMS&&iLevel_MS>=CGlobal.mSettings.out.iThreshold_MS);
		if(iMode==MODE_RECORD)
		{
			// HOLD ticks of 500 ms: the recording goes on for 20 * 0.5 = 10 s after the last tick
			// over the threshold.
			if(bOverThreshold) iHold=HOLD;
			else if(iHold>0) iHold--;
			long l=SystemClock.elapsedRealtime();
			if(iMedia==1)
			{
				// Only one picture is in flight at a time (bTaking). The 1000L keeps the delay in
				// long milliseconds.
				if(iHold>0&&!bTaking&&mCamera!=null&&(lPicture<0||l-lPicture>=CGlobal.mSettings.out.iPictureDelay*1000L))
				{
					// Set before takePicture, so a failed attempt also waits out the delay.
					lPicture=l;
					bTaking=true;
					try { mCamera.takePicture(null,null,this); }
					catch(Exception e) { bTaking=false; Show(e); }
				}
			}
			else if(iHold>0&&mRecorder==null) StartRecorder();
			else if(iHold==0&&mRecorder!=null) StopRecorder();
		}
		// StartRecorder may have called Stop; the meter is then not reopened.
		if(bStarted) UpdateVOR_MS();
	}

	/**
	 * 20*log10(peak/32768): a peak of 3277 gives -20 dB and 32768 gives 0. Zero, or anything below
	 * -90, gives -90.
	 */
	private static int dB(int peak) { return peak>0?Math.max(-90,(int)Math.round(20*Math.log10(peak/32768.0))):-90; }

	private void StartRecorder()
	{
		// The meter lets go of the microphone before the recorder takes it.
		ReleaseAudio();
		MediaRecorder r=new MediaRecorder();
		try
		{
			if(iMedia==0)
			{
				// MediaRecorder can use the camera only after unlock; reconnect gives it back
				// afterwards.
				mCamera.unlock();
				r.setCamera(mCamera);
				// Sources must be set before setProfile, which sets the output format and the
				// encoders.
				r.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				r.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				int q=CGlobal.mSettings.out.iQuality;	// spinner position = CamcorderProfile.QUALITY_*
				// A quality the camera has no profile for falls back to QUALITY_LOW.
				r.setProfile(CamcorderProfile.get(iCurrentCamera,CamcorderProfile.hasProfile(iCurrentCamera,q)?q:CamcorderProfile.QUALITY_LOW));
				r.setOrientationHint(iOrientation);
			}
			else
			{
				r.setAudioSource(MediaRecorder.AudioSource.MIC);
				r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			}
			// sFile is kept so StopRecorder can delete an empty file.
			r.setOutputFile(sFile=CMediaInfo.getFileName(iMedia==0?iCurrentCamera:4,System.currentTimeMillis()));
			r.prepare();
			r.start();
			// Assigned only after start succeeds, so the failure path never sees a half-built
			// recorder.
			mRecorder=r;
			iLevel_MS=0;		// preview frames may pause while the camera records
			abFrame=null;
		}
		catch(Exception e)
		{
			r.release();
			if(iMedia==0)		// the camera unlocked for the recorder
			{
				try { mCamera.reconnect(); Preview(); }
				catch(Exception e2) {}
			}
			// Stop clears bStarted, so the rest of this tick neither restarts the recorder nor
			// reopens the meter.
			Stop(context);
			Show(e);
		}
	}

	private void StopRecorder()
	{
		// MediaRecorder.stop throws when no data was received. Only a recording that stopped
		// cleanly is counted.
		try { mRecorder.stop(); iFiles++; }
		catch(Exception e) { new File(sFile).delete(); }		// nothing was recorded
		mRecorder.release();
		mRecorder=null;
		// Takes the camera back from the recorder and restarts the frames for motion detection.
		if(mCamera!=null)
		{
			try { mCamera.reconnect(); Preview(); }
			catch(Exception e) { Show(e); }
		}
	}

	private void ReleaseAudio()
	{
		if(mAudio==null) return;
		// stop can throw on a meter that never started recording; it is released either way.
		try { mAudio.stop(); } catch(Exception e) {}
		mAudio.release();
		mAudio=null;
	}

	private boolean OpenCamera()
	{
		// The camera index is clamped to the last camera: setting 2 with two cameras gives 1.
		if(mCamera!=null&&iCurrentCamera!=Math.min(CGlobal.mSettings.out.iCamera,Camera.getNumberOfCameras()-1)) release2();	// the settings ask for another camera
		if(mCamera!=null) return true;
		try
		{
			int n=Camera.getNumberOfCameras();
			if(n==0) { Show(context.getString(R.string.text_media_no_camera)); return false; }
			iCurrentCamera=Math.min(CGlobal.mSettings.out.iCamera,n-1);
			Camera.CameraInfo info=new Camera.CameraInfo();
			Camera.getCameraInfo(iCurrentCamera,info);
			iOrientation=info.orientation;		// portrait screen
			mCamera=Camera.open(iCurrentCamera);
			// A front camera's preview is mirrored, so its rotation is inverted: 270 gives 90.
			mCamera.setDisplayOrientation(info.facing==Camera.CameraInfo.CAMERA_FACING_FRONT?(360-iOrientation)%360:iOrientation);
			Camera.Parameters p=mCamera.getParameters();
			// Rotation written into the pictures' JPEG data.
			p.setRotation(iOrientation);
			mCamera.setParameters(p);
			// onPreviewFrame uses this size to index the Y plane.
			mSize=p.getPreviewSize();
			Surface surface=mHolder!=null?mHolder.getSurface():null;
			if(surface!=null&&surface.isValid()) mCamera.setPreviewDisplay(mHolder);
			else mCamera.setPreviewTexture(mTexture=new SurfaceTexture(10));		// no surface shown: frames still come
			Preview();
			return true;
		}
		catch(Exception e)
		{
			Show(e);
			release2();
			return false;
		}
	}

	private void Preview()
	{
		// The callback is set again on every start, because takePicture stops the preview.
		mCamera.setPreviewCallback(this);
		mCamera.startPreview();
	}

	public void StopPreview()
	{
		if(bStarted||mCamera==null) return;
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
	}

	// releases the camera (not during a Start..Stop)
	public void release2()
	{
		if(bStarted||mCamera==null) return;
		StopPreview();
		mCamera.release();
		mCamera=null;
		if(mTexture!=null) { mTexture.release(); mTexture=null; }
		abFrame=null;
	}

	public void GetSurfaceHolder(SurfaceHolder holder)
	{
		// Each holder is registered only once.
		if(holder!=mHolder) holder.addCallback(this);
		mHolder=holder;
		// A surface that already exists gets no surfaceCreated call, so it is made here.
		if(holder.getSurface()!=null&&holder.getSurface().isValid()) surfaceCreated(holder);
	}

	// the preview does not ask for the camera permission, Start does
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		if(CGlobal.mSettings.out.bPreview&&ContextCompat.checkSelfPermission(context,Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED) OpenCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder,int format,int width,int height) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) { release2(); }

	// motion: share of the grid points whose luminance (NV21 Y plane) changed since the last frame
	@Override
	public void onPreviewFrame(byte[] data,Camera camera)
	{
		// A frame shorter than the Y plane (width*height bytes) is ignored.
		if(mSize==null||data==null||data.length<mSize.width*mSize.height) return;
		boolean bFirst=abFrame==null;
		if(bFirst) abFrame=new byte[GRID*GRID];
		int n=0;
		for(int y=0,k=0;y<GRID;y++) for(int x=0;x<GRID;x++,k++)
		{
			// Grid point (x, y) is at row y*h/GRID, column x*w/GRID. At 640x480, point (1,1) is
			// row 24, column 32, index 15392. &255 reads the byte unsigned.
			int v=data[(y*mSize.height/GRID)*mSize.width+x*mSize.width/GRID]&255;
			if(Math.abs(v-(abFrame[k]&255))>MS_DIFF) n++;
			abFrame[k]=(byte)v;
		}
		// Share of the 400 points: 40 moved points give 10%.
		iLevel_MS=bFirst?0:n*100/(GRID*GRID);
	}

	@Override
	public void onPictureTaken(byte[] data,Camera camera)
	{
		// Counted only if the file was saved.
		if(CGlobal.SaveFile(CMediaInfo.getFileName(2+iCurrentCamera,System.currentTimeMillis()),data)) iFiles++;
		bTaking=false;
		// Taking a picture stops the preview; without this no more frames (or motion) come.
		if(bStarted&&mCamera!=null) Preview();
	}

	private void ShowState()
	{
		if(mTextView==null) return;
		// Pictures have no recorder, so their hold time is shown as recording.
		int n=!bStarted?R.string.text_media_idle:(mRecorder!=null||(iMedia==1&&iHold>0&&iMode==MODE_RECORD))?R.string.text_media_rec:R.string.text_media_wait;
		mTextView.setText(context.getString(R.string.text_media_state,context.getString(n),iLevel_VOR,iLevel_MS,iFiles));
	}

	private void Show(Exception e) { Show(context.getString(R.string.text_media_error,String.valueOf(e.getMessage()))); }

	private void Show(String s) { if(mTextView!=null) mTextView.setText(s); }
}
