/*
 * Lets the user set microphone gain and speaker volume, with a boost option for each, during
 * calls. Each slider and check box pushes its new value to AudioController, and the speaker slider
 * also sets the system stream volume through AudioManager. Initial positions come from
 * AudioSettings read with true, while the reset button reads AudioSettings with false and moves
 * the controls, whose listeners then apply the values. Most changes also send an analytics event
 * through mTracker.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.audio.mode.AudioController;
import app.audio.mode.AudioDeviceInfo;
import app.audio.mode.AudioSettings;
import app.log.Logger;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipGain.R;

public class VolumeControlFragment extends BaseFragment {

	public VolumeControlFragment()
				{
				}

	public static int getLayoutIds()
				{
				return R.layout.fragment_volume_control;
				}

	private SeekBar microphoneSeekBar;
	private ImageView micIcon;
	private ImageView speakerIcon;
	private SeekBar speakerSeekBar;
	private Button resetMicButton;
	private CheckBox boostSpeakerCheckBox;
	private CheckBox boostMicCheckBox;

	private AudioManager audioManager;
	/**
	 * Stream type captured once in onCreateView to place the speaker slider; the speaker listener
	 * reads the controller's stream type again on every change.
	 */
	private int streamType = 0;

	boolean micMuted = false;

	/**
	 * The checks run in order: a gain of exactly 75 picks the muted message, 60 or less the low
	 * message, 350 or more the high message, and values from 61 to 349 other than 75 show nothing.
	 */
	private void showVolumeToast()
				{
				AudioSettings audioSettings = AudioSettings.getInstance();
				int gain = audioSettings.getMicrophoneGain(true);

				if (gain == 75)
					{
					getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.VolumeControlActivity_ToastMuted),
							Toast.LENGTH_LONG,
							Gravity.CENTER);
					}
				else if (gain <= 60)
					{
					getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.VolumeControlActivity_ToastLowVolume),
							Toast.LENGTH_LONG,
							Gravity.CENTER);
					}
				else if (gain >= 350)
					{
					getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.VolumeControlActivity_ToastHighVolume),
							Toast.LENGTH_LONG,
							Gravity.CENTER);
					}
				}

	/**
	 * Shows mic-off whenever off is set and mic-on otherwise; repeated off calls keep the icon
	 * at mic-off.
	 */
	private void updateMicIcon(boolean off)
				{
				if (off)
					{
					micIcon.setBackgroundResource(R.drawable.ic_mic_off_white_36dp);
					micMuted = true;
					}
				else
					{
					micIcon.setBackgroundResource(R.drawable.ic_mic_white_36dp);
					micMuted = false;
					}
				}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
                {
                Bundle bundle = savedInstanceState;

                if (bundle == null)
					bundle = this.getArguments();

                final View layout = inflater.inflate(getLayoutIds(), container, false);

                // Assigned before the speaker slider is set up, because that slider reads the
                // stream's max and current volume from it.
                audioManager = (AudioManager) getApp().getSystemService(Context.AUDIO_SERVICE);

                micIcon = (ImageView) layout.findViewById(R.id.imageviewMicrophone);
				micIcon.setColorFilter(ContextCompat.getColor(getBaseActivity(),R.color.SliderIcons));
                speakerIcon = (ImageView) layout.findViewById(R.id.imageviewSpeaker);
				speakerIcon.setColorFilter(ContextCompat.getColor(getBaseActivity(),R.color.SliderIcons));

                resetMicButton = (Button) layout.findViewById(R.id.Btn_MicrophoneVolumeDefault);
                resetMicButton.setOnClickListener(new View.OnClickListener()
                    {
                    @Override
                    public void onClick(View v)
                       {
                       // Setting the progress fires the microphone listener, which applies the
                       // gain using the boost box as it is at that moment; the box is updated only
                       // on the next line.
                       microphoneSeekBar.setProgress(AudioSettings.getInstance().getMicrophoneGain(false));
                       // setChecked fires the box listener only when the checked state changes,
                       // and that listener then applies the boost and recomputes the volume.
                       boostSpeakerCheckBox.setChecked(AudioSettings.getInstance().isBoostSpeakerVolume(false));
                       boostMicCheckBox.setChecked(AudioSettings.getInstance().isBoostMicrophoneVolume(false));

                       AudioController audioController = AudioController.getInstance();
                       // Fallback of 100 is used only when the stream is neither music nor voice
                       // call.
                       int defaultSpeakerVolume = 100;

                       if (audioController.getStreamType() == AudioManager.STREAM_MUSIC)
						  defaultSpeakerVolume = AudioDeviceInfo.getInstance().getMusicVolume();
                       else if (audioController.getStreamType() == AudioManager.STREAM_VOICE_CALL)
						  defaultSpeakerVolume = AudioDeviceInfo.getInstance().getCallVolume();

                       speakerSeekBar.setProgress(defaultSpeakerVolume);
                       }
                	});

                microphoneSeekBar = (SeekBar) layout.findViewById(R.id.MicrophoneVolumeSeekbar);
                microphoneSeekBar.setMax(400);
                // Set before the listener is attached, so loading the stored gain does not write
                // it back or send an analytics event.
                microphoneSeekBar.setProgress(AudioSettings.getInstance().getMicrophoneGain(true));
                microphoneSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int arg1, boolean arg2)
                       {
					   int newGain = arg1;

					  // A boosted non-zero position is multiplied by four, so 100 becomes 400 and
					  // the slider maximum of 400 becomes 1600; position 0 stays 0 and also shows
					  // the muted icon.
					  if ((arg1 > 0)
					  &&  (boostMicCheckBox.isChecked()))
						 {
						 newGain = arg1 * 4;
						 }

                       AudioController.getInstance().setMicrophoneGain(newGain);
					   updateMicIcon(arg1 == 0);

                       mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl),
							   getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicVolChanged),
							   getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                       }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0)
                       {
                       }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0)
                       {
                       // The gain message appears only when the user lets go of the slider, not on
                       // each step.
                       showVolumeToast();
                       }
                    });

                streamType = AudioController.getInstance().getStreamType();

                speakerSeekBar = (SeekBar) layout.findViewById(R.id.SpeakerVolumeSeekbar);
                speakerSeekBar.setMax(100);
                int maxVolume = audioManager.getStreamMaxVolume(streamType);
                int currentVolume = audioManager.getStreamVolume(streamType);
                // Converts the stream's volume to a percentage; with current 7 and max 15 this
                // gives 46.67, stored as 46.
                double progress = ((double) currentVolume / maxVolume) * 100;
                speakerSeekBar.setProgress((int) progress);
                speakerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int arg1, boolean arg2)
                    {
                        mTracker.sendEventWithValue(
                                getBaseActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerVolChanged),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L);

                        int max = audioManager.getStreamMaxVolume(AudioController.getInstance().getStreamType());
                        // Maps the percentage back onto the stream's steps and truncates; position
                        // 46 with max 15 gives 6.9, so the stream is set to 6.
                        double volume = ((double) arg1 / 100) * max;
                        Logger.info("VOLUME", "VolumeControl -> onProgressChanged(), old: " + audioManager.getStreamVolume(AudioController.getInstance().getStreamType()) + ", value: " + arg1 + ", max: " + max + ", volume: " + volume);
                        audioManager.setStreamVolume(AudioController.getInstance().getStreamType(), (int) volume, 0);

                        // The controller receives the raw percentage, not the stream step.
                        AudioController.getInstance().setSpeakerVolume(arg1);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0)
                    {
                    }
                });

                boostSpeakerCheckBox = (CheckBox) layout.findViewById(R.id.CheckBox_BoostSpeakerVolume);
                // Set before the listener is attached, so loading the stored value does not fire
                // an analytics event or change the speaker volume.
                boostSpeakerCheckBox.setChecked(AudioSettings.getInstance().isBoostSpeakerVolume(true));
                boostSpeakerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {

                        String checkedStatus = "";
                        if (isChecked)
                        {
                            checkedStatus = "[on]";
                        }
                        else
                        {
                            checkedStatus = "[off]";
                        }

                        mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerBoost) + checkedStatus,
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L);

                        AudioController.getInstance().setBoostSpeakerVolume(isChecked);

                        // When boost is on, the speaker volume is set to the fixed 400 instead of
                        // the slider position.
                        int defaultSpeakerVolume = speakerSeekBar.getProgress();
                        if (boostSpeakerCheckBox.isChecked())
                            defaultSpeakerVolume = 400;

                        AudioController.getInstance().setSpeakerVolume(defaultSpeakerVolume);
                    }
                });

                boostMicCheckBox = (CheckBox) layout.findViewById(R.id.CheckBox_BoostMicrophoneVolume);
                boostMicCheckBox.setChecked(AudioSettings.getInstance().isBoostMicrophoneVolume(true));
                boostMicCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        String checkedStatus = "";
                        if (isChecked)
                        {
                            checkedStatus = "[on]";
                        }
                        else
                        {
                            checkedStatus = "[off]";
                        }

                        mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicBoost) + checkedStatus,
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L);

                        AudioController.getInstance().setBoostMicrophoneVolume(isChecked);

                        // Same rule as the microphone slider: a position of 50 with boost on sends
                        // a gain of 200.
                        int defaultMicVolume = microphoneSeekBar.getProgress();
                        if (boostMicCheckBox.isChecked())
                            defaultMicVolume *= 4;

                        AudioController.getInstance().setMicrophoneGain(defaultMicVolume);
                    }
                });
                return (layout);
                }

	@Override
	public void onResume()
                {
                super.onResume();
                // Only the icon is refreshed on resume, from the current gain, where 0 shows the
                // muted icon; the sliders keep the positions they were given in onCreateView.
                int value = AudioSettings.getInstance().getMicrophoneGain(true);
                updateMicIcon( value == 0);
                }
}
