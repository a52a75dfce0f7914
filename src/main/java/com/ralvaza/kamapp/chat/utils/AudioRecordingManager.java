/*
 * Turns a press-and-hold on the record button into a voice message. A touch listener on the
 * floating button and the record bar posts a delayed runnable. If the finger is still down when it
 * fires, startAudioRecording checks call state and permissions, then starts a MediaRecorder, a
 * pulsing indicator and a 100 ms timer. While recording, moves drag the button with the finger;
 * dragging it near the indicator snaps it there and discards the audio, while lifting sends it if
 * long enough. The isRecordingAudio and isSnapped flags, shared by the touch handler, timer and
 * animators, decide which path runs.
 */
package com.ralvaza.kamapp.chat.utils;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.dialogs.BasicDialog;
import com.ralvaza.kamapp.dialogs.PermissionRequestDialog;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.AnimationUtils;
import com.ralvaza.kamapp.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class AudioRecordingManager
{
	private static final int RECORDING_INDICATOR_ANIMATION_DURATION = 2000;
	private static final int TRANSITION_ANIMATION_DURATION = 250;
	/**
	 * Serves both as the tap threshold checked on ACTION_UP and as the delay before
	 * clickDelayRunnable starts recording.
	 */
	private static final int MAX_CLICK_DURATION = 300;
	/**
	 * Compared against recordTimerMs, which grows in 100 ms steps, so with the strict > check a
	 * recording needs 11 timer ticks (1100 ms) to be sent.
	 */
	private static final int MINIMUM_RECORDING_LENGTH_MS = 1000;

	private RelativeLayout rlRecordAudio;
	private RelativeLayout rlSendControls;
	private TextView tvRecordAudio;
	private ImageView ivRecordingIndicator;
	private ImageButton btnRecordFloat;
	private RelativeLayout rlRecordFloat;

	/**
	 * Set on ACTION_DOWN and read on ACTION_UP to tell a tap from a hold.
	 */
	private long startClickTime;

	private MediaRecorder audioRecorder;
	/**
	 * True only between a successful audioRecorder.start() and stopAudioRecording; the timer loop
	 * and the indicator pulse stop themselves once it turns false.
	 */
	private boolean isRecordingAudio = false;
	/**
	 * Set when the button snaps to the indicator, so later moves and the lift are ignored while
	 * the snap animation runs and discards the recording.
	 */
	private boolean isSnapped = false;
	/**
	 * Advanced by the timer runnable rather than read from a clock; reset to 0 at each start.
	 */
	private long recordTimerMs;
	private OnAudioRecordEventListener recordEventListener;
	private Activity activity;

	/**
	 * Kept so the send path can rebuild the same temp-folder path after the recorder is released.
	 */
	private String fileName;

	/**
	 * Must be built after the activity's layout is set, since it looks up views by id and attaches
	 * the shared touch listener to the floating button and the record bar.
	 */
	public AudioRecordingManager(Activity activity, OnAudioRecordEventListener recordEventListener)
	{
		this.activity = activity;
		this.recordEventListener = recordEventListener;
		this.rlRecordAudio = (RelativeLayout) activity.findViewById(R.id.rlRecordAudio);
		this.rlSendControls = (RelativeLayout) activity.findViewById(R.id.rlSendControls);
		this.tvRecordAudio = (TextView) activity.findViewById(R.id.tvRecordAudio);
		this.ivRecordingIndicator = (ImageView) activity.findViewById(R.id.ivRecordingIndicator);
		this.btnRecordFloat = (ImageButton) activity.findViewById(R.id.ibRecordSend);
		this.rlRecordFloat = (RelativeLayout) activity.findViewById(R.id.rlRecordSend);
		this.btnRecordFloat.setOnTouchListener(recordTouchListener);
		this.rlRecordAudio.setOnTouchListener(recordTouchListener);
	}

	/**
	 * Returning true from ACTION_DOWN keeps the rest of the gesture coming to this listener.
	 */
	private View.OnTouchListener recordTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
					startClickTime = Calendar.getInstance().getTimeInMillis();
					// Recording starts only if the finger is still down after MAX_CLICK_DURATION;
					// an early UP or a CANCEL removes this callback.
					rlRecordFloat.postDelayed(clickDelayRunnable, MAX_CLICK_DURATION);
					return true;
				case MotionEvent.ACTION_MOVE:
					// Moves matter only during an active, unsnapped recording; otherwise false
					// lets other handlers have them.
					if (isRecordingAudio && !isSnapped)
					{
						if (shouldSnap())
						{
							// Set before the animation starts so later moves and the lift skip
							// this branch while the button travels.
							isSnapped = true;

							int[] src = new int[2];
							rlRecordFloat.getLocationOnScreen(src);

							int[] dest = new int[2];
							ivRecordingIndicator.getLocationOnScreen(dest);

							// Shifts by the gap between the two views' top-left screen corners,
							// minus half the indicator's size plus its padding. E.g. button at
							// x=500, indicator at x=100, 80 wide with 8 start padding:
							// 100-500-40+8 = -432.
							rlRecordFloat.animate()
									.translationXBy(dest[0] - src[0] - ivRecordingIndicator.getWidth() / 2 + ivRecordingIndicator
											.getPaddingStart())
									.translationYBy(dest[1] - src[1] - ivRecordingIndicator.getHeight() / 2 + ivRecordingIndicator
											.getPaddingBottom())
									.setDuration(TRANSITION_ANIMATION_DURATION)
									.setInterpolator(new LinearOutSlowInInterpolator())
									.setListener(new Animator.AnimatorListener()
									{
										@Override
										public void onAnimationStart(Animator animation)
										{

										}

										@Override
										public void onAnimationEnd(Animator animation)
										{
											// A snap always discards the recording, whatever its
											// length.
											stopAudioRecording(false);
										}

										@Override
										public void onAnimationCancel(Animator animation)
										{

										}

										@Override
										public void onAnimationRepeat(Animator animation)
										{

										}
									}).start();
						}
						else
						{
							// Raw coordinates are on screen. Subtracting the parent's screen
							// position and half the float's size keeps its centre under the finger.
							int[] parentLocation = new int[2];
							((View) rlRecordFloat.getParent()).getLocationOnScreen(parentLocation);
							rlRecordFloat.setX(event.getRawX() - parentLocation[0] - rlRecordFloat.getWidth() / 2);
							rlRecordFloat.setY(event.getRawY() - parentLocation[1] - rlRecordFloat.getHeight() / 2);
							rlRecordFloat.invalidate();
						}

						return true;
					}
					return false;
				case MotionEvent.ACTION_UP:
					// a short tap counts as a single click instead of a recording
					if (Calendar.getInstance().getTimeInMillis() - startClickTime < MAX_CLICK_DURATION)
					{
						// Drops the pending start so the tap doesn't also begin a recording.
						rlRecordFloat.removeCallbacks(clickDelayRunnable);
						if (recordEventListener != null)
							recordEventListener.onButtonSingleClick();
						return false;
					}
					else
					{
						// A hold that ended after a snap, or while a permission dialog was shown
						// instead of recording, falls through without stopping anything.
						if (isRecordingAudio && !isSnapped)
						{
							// Sends only if the timer passed MINIMUM_RECORDING_LENGTH_MS; e.g. a
							// timer at 900 ms discards the file.
							stopAudioRecording(recordTimerMs > MINIMUM_RECORDING_LENGTH_MS);
							return true;
						}

						return false;
					}
				case MotionEvent.ACTION_CANCEL:
					// A cancelled gesture never sends: the pending start is dropped and any
					// unsnapped recording is discarded.
					rlRecordFloat.removeCallbacks(clickDelayRunnable);
					if (isRecordingAudio && !isSnapped)
						stopAudioRecording(false);
					return false;
				default:
					return false;
			}
		}
	};

	/**
	 * Posted from ACTION_DOWN and run on the main thread once the hold outlasts the click window.
	 */
	private Runnable clickDelayRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			startAudioRecording();
		}
	};

	/**
	 * Sorts into four cases: both permission groups missing, microphone missing, storage missing,
	 * or all granted. A group already asked for that shows no rationale gets a dialog that opens
	 * app settings; otherwise the dialog requests the missing permissions.
	 */
	private void startAudioRecording()
	{
		// you can't record audio while user is in call
		if (UserSingleton.getInstance().isInCall)
		{
			BasicDialog.startOneButtonDialog(activity, activity.getString(R.string.warning),
					activity.getString(R.string.please_end_call_to_use_this_feature));
			return;
		}

		boolean microphoneGranted = false;
		boolean storageGranted = false;
		boolean canRequestMicrophone = false;
		boolean canRequestStorage = false;

		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
		{
			microphoneGranted = true;
		}
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager
				.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED)
		{
			storageGranted = true;
		}
		// These flags only mean the app asked before, as stored in the shared preferences; paired
		// with a missing rationale they route the dialog to settings.
		if (KamappApplication.getEnterpriseSharedPreferences().haveAskedForPermission(Manifest.permission.RECORD_AUDIO))
		{
			canRequestMicrophone = true;
		}
		if (KamappApplication.getEnterpriseSharedPreferences().haveAskedForPermission(Manifest.permission.READ_EXTERNAL_STORAGE) && KamappApplication
				.getEnterpriseSharedPreferences().haveAskedForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			canRequestStorage = true;
		}

		if (!microphoneGranted && !storageGranted)
		{
			int[] drawableResources = new int[]{R.drawable.ic_folder_white_48, R.drawable.ic_mic_white_48};
			String text;
			String[] permissionsArray;
			boolean shouldRedirectToSettings;
			// Routes to settings if either the microphone or both storage permissions were asked
			// and show no rationale; otherwise all three are requested together.
			if (canRequestMicrophone && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)
					|| canRequestStorage && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission
					.READ_EXTERNAL_STORAGE) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission
					.WRITE_EXTERNAL_STORAGE))
			{
				text = activity.getString(R.string.permission_storage_microphone_description) + " " + activity.getString(R.string
						.permission_storage_microphone_settings);
				shouldRedirectToSettings = true;
				permissionsArray = null;
			}
			else
			{
				text = activity.getString(R.string.permission_storage_microphone_description);
				shouldRedirectToSettings = false;
				permissionsArray = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.RECORD_AUDIO};
			}

			// The same request code, 7, is passed in all three permission branches.
			requestPermissions(text, drawableResources, permissionsArray, 7, shouldRedirectToSettings);
		}
		else if (!microphoneGranted)
		{
			int[] drawableResources = new int[]{R.drawable.ic_mic_white_48};
			String text;
			String[] permissionsArray;
			boolean shouldRedirectToSettings;
			if (canRequestMicrophone && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO))
			{
				text = activity.getString(R.string.permission_microphone_description_voice_message) + " " + activity.getString(R.string
						.permission_microphone_settings);
				shouldRedirectToSettings = true;
				permissionsArray = null;
			}
			else
			{
				text = activity.getString(R.string.permission_microphone_description_voice_message);
				shouldRedirectToSettings = false;
				permissionsArray = new String[]{Manifest.permission.RECORD_AUDIO};
			}

			requestPermissions(text, drawableResources, permissionsArray, 7, shouldRedirectToSettings);
		}
		else if (!storageGranted)
		{
			int[] drawableResources = new int[]{R.drawable.ic_folder_white_48};
			String text;
			String[] permissionsArray;
			boolean shouldRedirectToSettings;
			if (canRequestStorage && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission
					.READ_EXTERNAL_STORAGE) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission
					.WRITE_EXTERNAL_STORAGE))
			{
				text = activity.getString(R.string.permission_storage_description_voice_message) + " " + activity.getString(R.string
						.permission_microphone_settings);
				shouldRedirectToSettings = true;
				permissionsArray = null;
			}
			else
			{
				text = activity.getString(R.string.permission_storage_description_voice_message);
				shouldRedirectToSettings = false;
				permissionsArray = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
			}

			requestPermissions(text, drawableResources, permissionsArray, 7, shouldRedirectToSettings);
		}
		else
		{
			// The US locale keeps the digits of the timestamp independent of the device locale;
			// names are unique to the second.
			String dateString = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			fileName = "AUDIO_" + dateString + ".wav";

			audioRecorder = new MediaRecorder();
			audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// onRecordFinish later receives this same path, rebuilt from fileName.
			audioRecorder.setOutputFile(new File(Utils.getTempFolderPath(), fileName).getAbsolutePath());
			audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
			audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

			try
			{
				audioRecorder.prepare();

				// Pulses 0.5 to 0.3 and back every 2 s; the +0.5 offset below turns that into a
				// scale between 1.0 and 0.8.
				final ValueAnimator animator = ValueAnimator.ofFloat(0.5f, 0.3f, 0.5f);
				animator.setDuration(RECORDING_INDICATOR_ANIMATION_DURATION);
				animator.setInterpolator(new FastOutLinearInInterpolator());
				animator.setRepeatMode(ValueAnimator.RESTART);
				animator.setRepeatCount(ValueAnimator.INFINITE);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{
					@Override
					public void onAnimationUpdate(ValueAnimator animation)
					{
						// The update listener cancels the infinite animator itself once recording
						// stops, since no field keeps a reference to it.
						if (isRecordingAudio)
						{
							float value = (float) animator.getAnimatedValue();
							ivRecordingIndicator.setScaleX(value + 0.5f);
							ivRecordingIndicator.setScaleY(value + 0.5f);
						}
						else
						{
							animation.cancel();
						}
					}
				});

				recordTimerMs = 0;
				// Bound to the looper of the thread running this method (the main thread, reached
				// through the posted runnable), so the runnable can update the text view.
				final Handler handler = new Handler();
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// The first run happens after this method returns, when isRecordingAudio
						// is already true, so it shows 00:00 and then ticks every 100 ms.
						if (audioRecorder != null && isRecordingAudio)
						{
							// Minutes and seconds are each taken modulo 60; e.g. 75,300 ms shows
							// 01:15.
							String time = String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(recordTimerMs) % TimeUnit.HOURS
											.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(recordTimerMs) % TimeUnit.MINUTES.toSeconds(1)
							);

							tvRecordAudio.setText(time);

							recordTimerMs += 100;

							handler.postDelayed(this, 100);
						}
					}
				});

				// Clears any offset, scale or fade left by an earlier drag or send animation
				// before growing the button to 1.5x.
				rlRecordFloat.setTranslationX(0);
				rlRecordFloat.setTranslationY(0);
				rlRecordFloat.setScaleX(1);
				rlRecordFloat.setScaleY(1);
				rlRecordFloat.setAlpha(1);
				rlRecordFloat.animate().scaleX(1.5f).scaleY(1.5f).setDuration(TRANSITION_ANIMATION_DURATION)
						.setListener(null)
						.setInterpolator(new AnticipateOvershootInterpolator()).start();

				audioRecorder.start();
				// Set only after start() succeeds; if prepare or start throws, the flag stays
				// false and the catch block rolls back.
				isRecordingAudio = true;

				animator.start();

				// stopAudioRecording crossfades the same two layouts with the arguments swapped
				// and true, reversing this step.
				AnimationUtils.crossfadeViews(rlRecordAudio, rlSendControls, TRANSITION_ANIMATION_DURATION, false);
			}
			catch (IOException | IllegalStateException e)
			{
				e.printStackTrace();
				isRecordingAudio = false;
				// The layouts were not crossfaded yet, so only the recorder and the button scale
				// need undoing.
				audioRecorder.release();
				audioRecorder = null;
				rlRecordFloat.animate().scaleX(1).scaleY(1).setListener(null).start();
			}

		}
	}

	/**
	 * Callers reach it only while recording, so audioRecorder is non-null. The recorder is
	 * released at once; the layouts are swapped back, and on send the path reported, only when the
	 * button's shrink-and-fade animation ends.
	 */
	private void stopAudioRecording(boolean shouldSend)
	{
		try
		{
			audioRecorder.stop();
		}
		catch (RuntimeException stopException)
		{
			stopException.printStackTrace();
			// MediaRecorder.stop throws a RuntimeException when no valid audio was captured, such
			// as a stop right after start; such a file is not sent.
			shouldSend = false;
		}
		audioRecorder.reset();
		audioRecorder.release();
		audioRecorder = null;

		// Clearing these ends the timer loop and the indicator pulse on their next tick.
		isRecordingAudio = false;
		isSnapped = false;

		if (shouldSend)
		{
			rlRecordFloat.animate().scaleX(0).scaleY(0).alpha(0).setDuration(250)
					.setListener(new Animator.AnimatorListener()
					{
						@Override
						public void onAnimationStart(Animator animation)
						{
							Timber.d("POCETAK JEBANJA MAJKE");
						}

						@Override
						public void onAnimationEnd(Animator animation)
						{
							Timber.d("KRAJ JEBANJA MAJKE");

							AnimationUtils.crossfadeViews(rlSendControls, rlRecordAudio, TRANSITION_ANIMATION_DURATION, true);

							// Resets the drag offset while the button is invisible, then grows it
							// back in its home position.
							rlRecordFloat.setTranslationX(0);
							rlRecordFloat.setTranslationY(0);
							rlRecordFloat.animate().scaleX(1).scaleY(1).alpha(1).setListener(null).start();

							// The listener is told only after the exit animation, on the main
							// thread.
							if (recordEventListener != null)
								recordEventListener.onRecordFinish(new File(Utils.getTempFolderPath(), fileName).getAbsolutePath());
						}

						@Override
						public void onAnimationCancel(Animator animation)
						{
							Timber.d("OTKAZANO JEBANJE MAJKE");
						}

						@Override
						public void onAnimationRepeat(Animator animation)
						{
							Timber.d("OPETOVANO JEBANJE MAJKE");
						}
					});
		}
		else
		{
			// Discard path: the same exit animation and reset, but nothing is reported.
			rlRecordFloat.animate().scaleX(0).scaleY(0).alpha(0).setDuration(TRANSITION_ANIMATION_DURATION)
					.setListener(new Animator.AnimatorListener()
					{
						@Override
						public void onAnimationStart(Animator animation)
						{

						}

						@Override
						public void onAnimationEnd(Animator animation)
						{
							AnimationUtils.crossfadeViews(rlSendControls, rlRecordAudio, TRANSITION_ANIMATION_DURATION, true);

							rlRecordFloat.setTranslationX(0);
							rlRecordFloat.setTranslationY(0);
							rlRecordFloat.animate().scaleX(1).scaleY(1).alpha(1).setListener(null).start();
						}

						@Override
						public void onAnimationCancel(Animator animation)
						{

						}

						@Override
						public void onAnimationRepeat(Animator animation)
						{

						}
					});
		}
	}

	/**
	 * Treats the floating button and the indicator as circles of radius half their width. The
	 * translation terms in firstRadius cancel, so it is also half the width. E.g. radii 40 at
	 * scale 1.5 and 30 at scale 1 sum to 90, so centres 80 px apart intersect.
	 */
	private boolean areCirclesIntersecting()
	{
		float firstRadius = Math.abs(btnRecordFloat.getLeft() + (int) btnRecordFloat.getTranslationX() - btnRecordFloat.getRight() -
				(int) btnRecordFloat.getTranslationX()) / 2;
		float secondRadius = Math.abs(ivRecordingIndicator.getLeft() - ivRecordingIndicator.getRight()) / 2;
		float scaledFirstRadius = firstRadius * btnRecordFloat.getScaleX();
		float scaledSecondRadius = secondRadius * ivRecordingIndicator.getScaleX();



		float centerXFirst = (btnRecordFloat.getLeft() + (int) btnRecordFloat.getTranslationX()) + firstRadius;
		float centerYFirst = (btnRecordFloat.getTop() + (int) btnRecordFloat.getTranslationY()) + firstRadius;

		float centerXSecond = (ivRecordingIndicator.getLeft()) + secondRadius;
		float centerYSecond = (ivRecordingIndicator.getTop()) + secondRadius;

		float distanceX = centerXSecond - centerXFirst;
		float distanceY = centerYSecond - centerYFirst;


		return Math.sqrt(distanceX * distanceX + distanceY * distanceY) < scaledFirstRadius + scaledSecondRadius;
	}

	/**
	 * Measures between the two views' top-left screen corners, as returned by getLocationOnScreen.
	 * E.g. a 100 px wide button at scale 1.5 has scaled radius 75, so it snaps once the corners
	 * are under 187.5 px apart.
	 */
	private boolean shouldSnap()
	{
		float firstRadius = Math.abs(rlRecordFloat.getLeft() - rlRecordFloat.getRight()) / 2f;
		float scaledFirstRadius = firstRadius * rlRecordFloat.getScaleX();

		int[] floatLocation = new int[2];
		rlRecordFloat.getLocationOnScreen(floatLocation);
		float centerXFirst = floatLocation[0];
		float centerYFirst = floatLocation[1];

		int[] indicatorDest = new int[2];
		ivRecordingIndicator.getLocationOnScreen(indicatorDest);

		float centerXSecond = indicatorDest[0];
		float centerYSecond = indicatorDest[1];

		float distanceX = centerXSecond - centerXFirst;
		float distanceY = centerYSecond - centerYFirst;

		// snap once the button is within 2.5 of its scaled radius from the indicator
		return Math.sqrt(distanceX * distanceX + distanceY * distanceY) < scaledFirstRadius * 2.5;
	}

	/**
	 * Shows the app's explanatory dialog. The positive button either opens this app's system
	 * details screen or marks the permissions as asked and fires the system request. permissions
	 * is null only when shouldRedirectToSettings is true, where it goes unused.
	 */
	private void requestPermissions(String descriptionText, int[] drawableResourceIds, final String[] permissions, final int
			requestCode, final boolean shouldRedirectToSettings)
	{
		PermissionRequestDialog.with(activity)
				.setDescriptionText(descriptionText)
				.setDrawables(drawableResourceIds)
				.setPositiveButtonText(shouldRedirectToSettings ? activity.getString(R.string.settings) : activity.getString(R.string
						.continue_string))
				.setButtonListener(new PermissionRequestDialog.PermissionDialogButtonListener()
				{
					@Override
					public void onPositiveClicked(PermissionRequestDialog dialog)
					{
						if (shouldRedirectToSettings)
						{
							Intent i = new Intent();
							i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							i.setData(Uri.fromParts("package", activity.getPackageName(), null));
							activity.startActivity(i);
						}
						else
						{
							// Marking before requesting is what lets the next hold detect that the
							// user has already been asked.
							KamappApplication.getEnterpriseSharedPreferences().markPermissionsAsAsked(permissions);
							ActivityCompat.requestPermissions(activity, permissions, requestCode);
						}
						dialog.dismiss();
					}

					@Override
					public void onNegativeClicked(PermissionRequestDialog dialog)
					{
						// Declining only closes the dialog; no recording starts and the next hold
						// shows it again.
						dialog.dismiss();
					}
				})
				.showDialog();
	}

	/**
	 * Both callbacks come from the main thread: a tap shorter than MAX_CLICK_DURATION, or a
	 * finished recording given as an absolute path in the temp folder.
	 */
	public interface OnAudioRecordEventListener
	{
		void onButtonSingleClick();

		void onRecordFinish(String path);
	}
}
