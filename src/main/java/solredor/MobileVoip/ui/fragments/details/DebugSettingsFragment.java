/*
 * Builds a debug screen for the engine's test connection settings, audio, tracing, codec and UDP
 * disruption options. onCreateView inflates the layout and runs the setup methods, which find
 * widgets, show stored values and attach listeners. onResume then calls loadSettings to copy the
 * engine's test connection settings, UDP disruption timers and enforced codec into the widgets,
 * and onPause calls saveSettings to write them back. Trace, microphone recording, audio method and
 * echo canceller controls store their value from their own listeners as soon as it changes.
 * loadSettings, saveSettings, the trace listeners and the test audio, timer and UDP buttons wrap
 * engine access in CLock's myLock and myUnlock, with the unlock in a finally block.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CGarleLin;
import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.Connections;
import GarleLin.Media.Media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.audio.mode.AudioSettings;
import app.comm.control.CallModel;
import app.log.DebugLog;
import app.log.Logger;
import app.log.TraceManager;

import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.EventListType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.TabBarController;
import solredor.VoipGain.R;

import java.util.ArrayList;

/**
 * Detail fragment in the Call tab. Its widget fields are filled by the setup methods in
 * onCreateView and are used again by loadSettings and saveSettings, so those two need onCreateView
 * to have run first.
 */
public class DebugSettingsFragment extends BaseFragment {
    private EditText addressInput;
    private EditText portInput;
    private EditText addressSpInput;
    private EditText gatewayInput;
    private EditText setTimeInput;
    private EditText udpDelayInput;
    private EditText udpDurationInput;

    private EditText vtpProxyInput;
    private CheckBox sslCheckBox;
    private CheckBox vtpCheckBox;
    private CheckBox useCustomSettingsCheckBox;
    private CheckBox addressCheckBox;
    private CheckBox portCheckBox;
    private CheckBox addressSpCheckBox;
    private CheckBox gatewayCheckBox;
    private CheckBox vtpProxyCheckBox;
    private CheckBox sslVtpCheckBox;
    private CheckBox codecCheckBox;
    private CheckBox recordMicCheckBox;

    private RadioGroup audioMethodGroup;
    private RadioButton unknownAudioRadio;
    private RadioButton slesAudioRadio;
    private RadioButton javaAudioRadio;

    private RadioGroup echoCancellerGroup;
    private RadioButton echoCancellerOffRadio;
    private RadioButton echoCancellerVccbRadio;
    private RadioButton echoCancellerNativeRadio;

    private TextView resolutionView;
    private TextView scaleFactorView;
    private TextView pixelsPerInchView;
    private Spinner codecSpinner;
    private Button testAudioButton;
    private Button javaCrashButton;
    /**
     * Holds the most recent timer started by the timer button. Its onFinish refers to this field,
     * not to the timer that is finishing.
     */
    private CountDownTimer myCountDownTimer;

    private CheckBox logcatTraceCheckBox;
    private CheckBox fileTraceCheckBox;
    private CheckBox networkTraceCheckBox;
    private EditText networkTracesAddressInput;
    private EditText networkTracesPortInput;

    /**
     * Raw list filled once per view creation from Media.GetSupportedCodecs. The spinner adapter
     * and loadSettings cast its elements to Media.TCodec, and the adapter's positions are indexes
     * into this list.
     */
    private ArrayList codecList;
    private Button startTimerButton;

    static {
        "0123456789ABCDEF".toCharArray();
    }

    /**
     * The two type fields come from BaseFragment. They tag this fragment as the DebugSettings body
     * inside the Call tab.
     */
    public DebugSettingsFragment() {
        super();
        m_eTabFragmentType = TabFragmentType.Call;
        m_eBodyFragmentType = BodyFragmentType.DebugSettings;
    }

    public static int getLayoutIds() {
        return R.layout.detail_fragment_debugsettings;
    }

    /**
     * Reads the codec list under the engine lock, then gives the spinner a hand-written adapter
     * that reads codecList directly. Observer registration does nothing, so the spinner is never
     * told of changes: the list is fixed for the life of this view. codecCheckBox is looked up
     * whether or not the spinner exists, which is why later code checks each of them for null on
     * its own.
     */
    private void setupCodecSpinner(View view) {
        //Setup array list with supported codecs
        CLock.getInstance().myLock();
        try {
            codecList = Media.getInstance().GetSupportedCodecs();
        } finally {
            CLock.getInstance().myUnlock();
        }
        codecCheckBox = (CheckBox) view.findViewById(R.id.Codec_checkbox);

        //Setup widgets
        codecSpinner = (Spinner) view.findViewById(R.id.Codec_spinner);
        if (codecSpinner != null) {
            // Tints the spinner background with the ContentImage color. SRC_ATOP keeps the
            // drawable's shape and replaces its colors.
            codecSpinner.getBackground().setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_ATOP);
            SpinnerAdapter spinnerArrayAdapter = new SpinnerAdapter() {
                @Override
                public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                    // The drop-down rows are built by getView as well, so they look the same as
                    // the closed spinner.
                    return getView(position, convertView, parent);
                }

                @Override
                public Object getItem(final int position) {
                    Object obj = codecList.get(position);
                    return obj;
                }

                @Override
                public long getItemId(final int position) {
                    // Ids come from the codec object's hashCode, and hasStableIds returns false,
                    // so the spinner does not rely on these ids to follow an item.
                    return codecList.get(position).hashCode();
                }

                @Override
                public View getView(final int position, final View convertView, final ViewGroup parent) {
                    // A recycled row is reused as a TextView and a new one is made only when none
                    // is passed in. The codec itself is stored as the row's tag next to its
                    // description text.
                    TextView tv = (TextView) convertView;
                    if (tv == null) {
                        tv = new TextView(getActivity());
                    }

                    Media.TCodec myCodec = (Media.TCodec) codecList.get(position);
                    tv.setText(myCodec.getDescription());
                    tv.setTag(myCodec);
                    return tv;
                }

                @Override
                public boolean hasStableIds() {
                    return false;
                }

                @Override
                public boolean isEmpty() {
                    return codecList.isEmpty();
                }

                @Override
                public void registerDataSetObserver(final DataSetObserver observer) {

                }

                @Override
                public void unregisterDataSetObserver(final DataSetObserver observer) {

                }

                @Override
                public int getCount() {
                    return codecList.size();
                }

                @Override
                public int getItemViewType(final int position) {
                    return 0;
                }

                @Override
                public int getViewTypeCount() {
                    return 1;
                }

            };
            codecSpinner.setAdapter(spinnerArrayAdapter);
        }
    }

    /**
     * The button throws an unchecked exception from its click handler. Nothing here catches it, so
     * it leaves the click callback on the UI thread.
     */
    private void setupCrashButton(View view) {
        javaCrashButton = (Button) view.findViewById(R.id.JavaCrash);
        javaCrashButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                throw new RuntimeException();
            }
        });
    }

    /**
     * Wires the connection override widgets. The master checkbox use_custom_settings gates
     * everything. When it is off, every field and per-field checkbox is disabled. When it is on,
     * the per-field checkboxes are enabled and each input follows its own checkbox. sslVtpCheckBox
     * gates both sslCheckBox and vtpCheckBox.
     */
    private void setupConnectionSettings(View view) {
        addressInput = (EditText) view.findViewById(R.id.Input_Address);
        portInput = (EditText) view.findViewById(R.id.Input_Port);
        addressSpInput = (EditText) view.findViewById(R.id.Input_Address_SP);
        gatewayInput = (EditText) view.findViewById(R.id.Input_Gateway);
        vtpProxyInput = (EditText) view.findViewById(R.id.Input_VTP_Proxy);
        sslCheckBox = (CheckBox) view.findViewById(R.id.SSL_checkbox);
        vtpCheckBox = (CheckBox) view.findViewById(R.id.VTP_checkbox);
        useCustomSettingsCheckBox = (CheckBox) view.findViewById(R.id.use_custom_settings_checkbox);
        // This listener uses the per-field checkboxes, which are only assigned further down in
        // this method. That works because the listener first runs on a later check change, not
        // during this method.
        useCustomSettingsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    addressInput.setEnabled(false);
                    portInput.setEnabled(false);
                    addressSpInput.setEnabled(false);
                    gatewayInput.setEnabled(false);
                    vtpProxyInput.setEnabled(false);
                    addressCheckBox.setEnabled(false);
                    portCheckBox.setEnabled(false);
                    addressSpCheckBox.setEnabled(false);
                    gatewayCheckBox.setEnabled(false);
                    vtpProxyCheckBox.setEnabled(false);
                    sslVtpCheckBox.setEnabled(false);
                    sslCheckBox.setEnabled(false);
                    vtpCheckBox.setEnabled(false);
                } else {
                    // Turning the master on does not simply enable every input. Each input takes
                    // the state of its checkbox. For example, with portCheckBox unchecked,
                    // portInput stays disabled.
                    addressCheckBox.setEnabled(true);
                    portCheckBox.setEnabled(true);
                    addressSpCheckBox.setEnabled(true);
                    gatewayCheckBox.setEnabled(true);
                    vtpProxyCheckBox.setEnabled(true);
                    sslVtpCheckBox.setEnabled(true);
                    addressInput.setEnabled(addressCheckBox.isChecked());
                    portInput.setEnabled(portCheckBox.isChecked());
                    addressSpInput.setEnabled(addressSpCheckBox.isChecked());
                    gatewayInput.setEnabled(gatewayCheckBox.isChecked());
                    vtpProxyInput.setEnabled(vtpProxyCheckBox.isChecked());
                    sslCheckBox.setEnabled(sslVtpCheckBox.isChecked());
                    vtpCheckBox.setEnabled(sslVtpCheckBox.isChecked());
                }
            }
        });
        addressCheckBox = (CheckBox) view.findViewById(R.id.Input_Address_checkbox);
        // The per-field listeners below do not look at the master checkbox. Their checkboxes are
        // disabled while the master is off, but loadSettings still calls setChecked on them, which
        // fires these listeners. loadSettings therefore applies the enabled states again
        // afterwards.
        addressCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    addressInput.setEnabled(false);
                } else {
                    addressInput.setEnabled(true);
                }
            }
        });
        portCheckBox = (CheckBox) view.findViewById(R.id.Input_Port_checkbox);
        portCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    portInput.setEnabled(false);
                } else {
                    portInput.setEnabled(true);
                }
            }
        });
        addressSpCheckBox = (CheckBox) view.findViewById(R.id.Input_Address_SP_checkbox);
        addressSpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    addressSpInput.setEnabled(false);
                } else {
                    addressSpInput.setEnabled(true);
                }
            }
        });
        gatewayCheckBox = (CheckBox) view.findViewById(R.id.Input_Gateway_checkbox);
        gatewayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    gatewayInput.setEnabled(false);
                } else {
                    gatewayInput.setEnabled(true);
                }
            }
        });
        vtpProxyCheckBox = (CheckBox) view.findViewById(R.id.Input_VTP_Proxy_checkbox);
        vtpProxyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    vtpProxyInput.setEnabled(false);
                } else {
                    vtpProxyInput.setEnabled(true);
                }
            }
        });
        sslVtpCheckBox = (CheckBox) view.findViewById(R.id.Input_SSL_VTP_checkbox);
        sslVtpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    sslCheckBox.setEnabled(false);
                    vtpCheckBox.setEnabled(false);
                } else {
                    sslCheckBox.setEnabled(true);
                    vtpCheckBox.setEnabled(true);
                }
            }
        });
        //if checkbox is set, make editfield editable. Otherwise not.
        if (useCustomSettingsCheckBox.isChecked()) {
            addressCheckBox.setEnabled(true);
            portCheckBox.setEnabled(true);
            addressSpCheckBox.setEnabled(true);
            gatewayCheckBox.setEnabled(true);
            vtpProxyCheckBox.setEnabled(true);
            sslVtpCheckBox.setEnabled(true);
            addressInput.setEnabled(addressCheckBox.isChecked());
            portInput.setEnabled(portCheckBox.isChecked());
            addressSpInput.setEnabled(addressSpCheckBox.isChecked());
            gatewayInput.setEnabled(gatewayCheckBox.isChecked());
            vtpProxyInput.setEnabled(vtpProxyCheckBox.isChecked());
            sslCheckBox.setEnabled(sslVtpCheckBox.isChecked());
            vtpCheckBox.setEnabled(sslVtpCheckBox.isChecked());
        } else {
            addressInput.setEnabled(false);
            portInput.setEnabled(false);
            addressSpInput.setEnabled(false);
            gatewayInput.setEnabled(false);
            vtpProxyInput.setEnabled(false);
            addressCheckBox.setEnabled(false);
            portCheckBox.setEnabled(false);
            addressSpCheckBox.setEnabled(false);
            gatewayCheckBox.setEnabled(false);
            vtpProxyCheckBox.setEnabled(false);
            sslVtpCheckBox.setEnabled(false);
            sslCheckBox.setEnabled(false);
            vtpCheckBox.setEnabled(false);
        }
    }

    /**
     * Fills three labels from the default display's metrics: pixel resolution, density factor with
     * its bucket name, and densityDpi plus the size in dp.
     */
    private void setupDisplayInfo(View view) {
        resolutionView = (TextView) view.findViewById(R.id.Resolution);
        scaleFactorView = (TextView) view.findViewById(R.id.ScaleFactor);
        pixelsPerInchView = (TextView) view.findViewById(R.id.PixelsPerInch);

        DisplayMetrics oDisplayMetrics = new DisplayMetrics();
        Activity activity = getBaseActivity();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(oDisplayMetrics);

        if (null != resolutionView) {
            String str = getBaseResources().getString(R.string.debug_resolution);
            // Gives, for example, "<label> 1080 x 2340" for a display 1080 pixels wide and 2340
            // high.
            str += " " + Integer.toString(oDisplayMetrics.widthPixels);
            str += " x " + Integer.toString(oDisplayMetrics.heightPixels);
            resolutionView.setText(str);
        }

        if (null != scaleFactorView) {
            String strScaleFactor;
            final float LDPI = (float) 0.75;
            final float MDPI = (float) 1.0;
            final float HDPI = (float) 1.5;
            final float XHDPI = (float) 2.0;
            final float XXHDPI = (float) 3.0;
            final float XXXHDPI = (float) 4.0;


            // Buckets are chosen by the first upper bound not below the density. For example,
            // 2.625 is above 2.0 and at most 3.0, so it gives "XXHDPI", while exactly 1.5 gives
            // "HDPI".
            if (oDisplayMetrics.density <= LDPI) {
                strScaleFactor = "LDPI";
            } else if (oDisplayMetrics.density <= MDPI) {
                strScaleFactor = "MDPI";
            } else if (oDisplayMetrics.density <= HDPI) {
                strScaleFactor = "HDPI";
            } else if (oDisplayMetrics.density <= XHDPI) {
                strScaleFactor = "XHDPI";
            } else if (oDisplayMetrics.density <= XXHDPI) {
                strScaleFactor = "XXHDPI";
            } else if (oDisplayMetrics.density <= XXXHDPI) {
                strScaleFactor = "XXXHDPI";
            } else if (oDisplayMetrics.density > XXXHDPI) {
                //densities above XXXHDPI are not named
                strScaleFactor = "UNKNOWN";
            } else {
                // Only a NaN density, for which every comparison is false, reaches this empty
                // label.
                strScaleFactor = "";
            }

            String str = getBaseResources().getString(R.string.debug_scalefactor);
            str += " " + Float.toString(oDisplayMetrics.density);
            str += " (" + strScaleFactor + ")";
            scaleFactorView.setText(str);
        }

        if (null != pixelsPerInchView) {
            String str = getBaseResources().getString(R.string.debug_dpi);

            // screen size in dp: pixels divided by the scale factor (0.75, 1, 1.5, 2 etc)
            float xdpiReal = oDisplayMetrics.widthPixels / oDisplayMetrics.density;
            // Worked example: 1080 pixels at density 2.625 gives about 411.43 dp. The value is a
            // float, so it is shown with a fraction.
            float ydpiReal = oDisplayMetrics.heightPixels / oDisplayMetrics.density;
            Logger.debug("METRICS", "Width: dp" + xdpiReal + " Height: " + ydpiReal + "dp");

            int iSmallestWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
            // smallestScreenWidthDp comes from the resource configuration, not from
            // DisplayMetrics, so it can differ from the dp width computed above.
            String strSize = "sw" + iSmallestWidthDp + "dp -> " + xdpiReal + " x " + ydpiReal;
            str += " " + Integer.toString(oDisplayMetrics.densityDpi);
            str += " ( " + strSize + " )";
            pixelsPerInchView.setText(str);
        }
    }

    private void setupAudioMethod(View view) {
        int iPreferredAudio = AudioSettings.getInstance().getPreferredAudioMethodSetting();


        audioMethodGroup = (RadioGroup) view.findViewById(R.id.RadioGroup_AudioMethode);
        // The group is checked before the radio listeners are attached, so showing the stored
        // value never calls setPreferredAudioMethod again. If listeners were attached first,
        // opening the screen would write the setting back. Values other than -1, 0 and 1 leave no
        // button checked.
        if (iPreferredAudio == -1) {
            audioMethodGroup.check(R.id.RadioButton_UnknownAudioMethode);
        }
        if (iPreferredAudio == 1) {
            audioMethodGroup.check(R.id.RadioButton_SLESAudioMethode);
        }
        if (iPreferredAudio == 0) {
            audioMethodGroup.check(R.id.RadioButton_JavaAudioMethode);
        }

        // A RadioGroup change calls the listener of both the newly checked and the previously
        // checked button. Acting only when isChecked is true writes the setting once per change:
        // -1 for unknown, 1 for SLES and 0 for Java.
        unknownAudioRadio = (RadioButton) view.findViewById(R.id.RadioButton_UnknownAudioMethode);
        unknownAudioRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AudioSettings.getInstance().setPreferredAudioMethod(-1);
                }
            }
        });
        slesAudioRadio = (RadioButton) view.findViewById(R.id.RadioButton_SLESAudioMethode);
        slesAudioRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AudioSettings.getInstance().setPreferredAudioMethod(1);
                }
            }
        });
        javaAudioRadio = (RadioButton) view.findViewById(R.id.RadioButton_JavaAudioMethode);
        javaAudioRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AudioSettings.getInstance().setPreferredAudioMethod(0);
                }
            }
        });
    }

    /**
     * Same pattern as setupAudioMethod: the stored mode is checked in the group before any
     * listener is attached, so showing it writes nothing back. The mapping is -1 for off, 0 for
     * VCCB and 1 for native. Any other value leaves no button checked.
     */
    private void setupEchoCanceller(View view) {
        echoCancellerGroup = (RadioGroup) view.findViewById(R.id.RadioGroup_EchoCanceller);

        int iEcMode = AudioSettings.getInstance().getEchoCancellerMode();
        switch (iEcMode) {
            case -1:
                echoCancellerGroup.check(R.id.RadioButton_EC_Off);
                break;

            case 0:
                echoCancellerGroup.check(R.id.RadioButton_EC_VCCB);
                break;

            case 1:
                echoCancellerGroup.check(R.id.RadioButton_EC_Native);
                break;

            default:
                break;

        }

        echoCancellerOffRadio = (RadioButton) view.findViewById(R.id.RadioButton_EC_Off);
        echoCancellerOffRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AudioSettings.getInstance().setEchoCancellerMode(-1);
                }
            }
        });
        echoCancellerVccbRadio = (RadioButton) view.findViewById(R.id.RadioButton_EC_VCCB);
        echoCancellerVccbRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AudioSettings.getInstance().setEchoCancellerMode(0);
                }
            }
        });

        // The native echo canceller option is only selectable from API level 11 on.
        echoCancellerNativeRadio = (RadioButton) view.findViewById(R.id.RadioButton_EC_Native);
        // Below this API level the native button gets no listener and is disabled. The group.check
        // above may still have checked it if the stored mode is 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            echoCancellerNativeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        AudioSettings.getInstance().setEchoCancellerMode(1);
                    }
                }
            });
        } else {

            echoCancellerNativeRadio.setEnabled(false);
        }
    }


    /**
     * Errors during wiring, such as a missing button, are logged rather than thrown, so the rest
     * of onCreateView still runs. Errors from showEventList at click time are logged in the same
     * way.
     */
    private void setupEventListButton(View view) {
        try {
            final Button button = (Button) view.findViewById(R.id.ButtonShowEventList);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        showEventList();
                    } catch (Throwable ex) {
                        Logger.errorWithCause("MobileVoip", "", ex);
                    }
                }
            });
        } catch (Throwable throwable) {
            Logger.logException("mobilevoip", throwable);
        }
    }

    /**
     * Opens OverviewFragment as a detail fragment through the listener set in onAttach. A null
     * listener after onDetach ends up in the catch and is only logged.
     */
    private void setupOverviewButton(View view) {
        try {
            final Button button = (Button) view.findViewById(R.id.ButtonShowOverview);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        m_onItemSelectedListener.onDisplayDetailFragment(null, DebugSettingsFragment.this, new OverviewFragment(), null, false);
                    } catch (Throwable ex) {
                        Logger.errorWithCause("MobileVoip", "", ex);
                    }
                }
            });
        } catch (Throwable throwable) {
            Logger.logException("mobilevoip", throwable);
        }
    }

    /**
     * Runs the engine's test function with the engine lock held and inside DebugLog.begin/end. The
     * finally block ends the log section and then releases the lock, so a throwing test still
     * frees the lock.
     */
    private void setupTestAudioButton(View view) {
        testAudioButton = (Button) view.findViewById(R.id.ButtonTestAudio);
        testAudioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CLock.getInstance().myLock();

                DebugLog.begin();
                try {
                    //TEST code for Audio driver use/testing
                    CGarleLin.getInstance().TestFunction();
                } finally {
                    DebugLog.end();
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }

    /**
     * The time field is decoded with Integer.decode as milliseconds. "1000" and "0x3E8" both give
     * one second. The timer ticks every 1 ms with an empty onTick, so only onFinish matters.
     */
    private void setupTimerButton(View view) {
        setTimeInput = (EditText) view.findViewById(R.id.inputSetTime);
        startTimerButton = (Button) view.findViewById(R.id.ButtonTimerStart);
        startTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CLock.getInstance().myLock();
                try {
                    // Text that does not decode, such as an empty field, throws inside this try.
                    // The empty catch swallows it, so no timer starts and the debug timer flag is
                    // left as it was.
                    myCountDownTimer = new CountDownTimer(Integer.decode(setTimeInput.getText().toString()), 1) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            // use this function locked
                            CLock.getInstance().myLock();
                            try {
                                getApp().debugState.setTimerActive(false);
                                myCountDownTimer.cancel();
                            } catch (Throwable th) {
                            } finally {
                                CLock.getInstance().myUnlock();
                            }
                        }
                    };
                    myCountDownTimer.start();
                    getApp().debugState.setTimerActive(true);
                } catch (Throwable th) {
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }

    /**
     * Shows the stored trace settings and then makes each control write its change straight to
     * configStorage and tell TraceManager. The widgets are filled before their listeners are
     * attached, so showing stored values writes nothing back. Defaults when nothing is stored:
     * empty address, port 7600, network off, logcat on, file off.
     */
    private void setupNetworkTraces(View view) {

        logcatTraceCheckBox = (CheckBox) view.findViewById(R.id.checkbox_logcattrace);
        fileTraceCheckBox = (CheckBox) view.findViewById(R.id.checkbox_filetrace);
        networkTraceCheckBox = (CheckBox) view.findViewById(R.id.checkbox_networktrace);
        networkTracesAddressInput = (EditText) view.findViewById(R.id.edittext_networktraces_adress);
        networkTracesPortInput = (EditText) view.findViewById(R.id.edittext_networktraces_port);
        networkTracesAddressInput.setText(getApp().configStorage.getConfigString("NetworkTraces_IP", ""));
        networkTracesPortInput.setText(Integer.toString(getApp().configStorage.getGeneralInt("NetworkTraces_port", 7600)));
        networkTraceCheckBox.setChecked(getApp().configStorage.getConfigBool("NetworkTraces_enabled", false));

        //Network traces checkbox
        networkTraceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CLock.getInstance().myLock();

                DebugLog.begin();
                try {
                    // Enabling needs both fields filled. If either is empty, a toast is shown and
                    // the box is unchecked again. The uncheck fires this listener with isChecked
                    // false, which stores enabled false. The return still runs the finally block.
                    if (isChecked) {


                        //IF IP aadress isnt filled in show Message
                        if (networkTracesAddressInput.getText().toString().isEmpty()) {
                            getApp().userAccountHandler.showToast("Before enabling network traces fill in the IP-adress field", 0, 17);
                            networkTraceCheckBox.setChecked(false);
                            return;
                        }


                        //IF no port is set Show message
                        if (networkTracesPortInput.getText().toString().isEmpty()) {
                            getApp().userAccountHandler.showToast("Before enabling network traces fill in the port field", 0, 17);
                            networkTraceCheckBox.setChecked(false);
                            return;
                        }

                        // Address and port are stored together with the enabled flag before
                        // updateNetworkTrace. That way TraceManager reads a complete set.
                        getApp().configStorage.setConfigString("NetworkTraces_IP", networkTracesAddressInput.getText().toString());
                        getApp().configStorage.setGeneralInt("NetworkTraces_port", Integer.parseInt(networkTracesPortInput.getText().toString()));
                        getApp().configStorage.setGeneralBool("NetworkTraces_enabled", true);
                        TraceManager.getInstance().updateNetworkTrace();
                    } else {
                        // setChecked(false) on an already unchecked box does not fire the listener
                        // again, so this line causes no second pass.
                        networkTraceCheckBox.setChecked(false);
                        getApp().configStorage.setGeneralBool("NetworkTraces_enabled", false);
                        TraceManager.getInstance().updateNetworkTrace();
                    }
                } finally {
                    DebugLog.end();
                    CLock.getInstance().myUnlock();
                }
            }
        });

        //Logcat traces checkbox
        logcatTraceCheckBox.setChecked(getApp().configStorage.getConfigBool("LogCatTraces_enabled", true));
        logcatTraceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CLock.getInstance().myLock();

                DebugLog.begin();
                try {
                    getApp().configStorage.setGeneralBool("LogCatTraces_enabled", isChecked);
                    TraceManager.getInstance().updateLogCatTrace();
                } finally {
                    DebugLog.end();
                    CLock.getInstance().myUnlock();
                }
            }
        });

        //File traces checkbox
        fileTraceCheckBox.setChecked(getApp().configStorage.getConfigBool("FileTraces_enabled", false));
        fileTraceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CLock.getInstance().myLock();

                DebugLog.begin();
                try {
                    getApp().configStorage.setGeneralBool("FileTraces_enabled", isChecked);
                    TraceManager.getInstance().updateFileTrace();
                } finally {
                    DebugLog.end();
                    CLock.getInstance().myUnlock();
                }
            }
        });

        networkTracesAddressInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including each typed character, stores the whole address and calls
                // updateNetworkTrace again.
                CLock.getInstance().myLock();

                DebugLog.begin();
                try {
                    getApp().configStorage.setConfigString("NetworkTraces_IP", networkTracesAddressInput.getText().toString());
                    TraceManager.getInstance().updateNetworkTrace();
                } finally {
                    DebugLog.end();
                    CLock.getInstance().myUnlock();
                }
            }


        });

        networkTracesPortInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                CLock.getInstance().myLock();

                DebugLog.begin();
                try {
                    int newPortNumber;

                    // Text that is not a number, such as an empty field or "76a", returns before
                    // storing, so the stored port keeps its last valid value. The outer finally
                    // still ends the log and releases the lock.
                    try {
                        // Validate it's a number
                        newPortNumber = Integer.parseInt(networkTracesPortInput.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }

                    getApp().configStorage.setGeneralInt("NetworkTraces_port", newPortNumber);
                    TraceManager.getInstance().updateNetworkTrace();
                } finally {
                    DebugLog.end();
                    CLock.getInstance().myUnlock();
                }
            }
        });


    }


    /**
     * The set button decodes delay and duration with Integer.decode and passes them to the call
     * events handler. Bad text is caught and logged, leaving the timers as they were. The clear
     * button passes 0 and 0, which loadSettings also shows when no disruption settings exist.
     */
    private void setupUdpDisruption(View view) {
        udpDelayInput = (EditText) view.findViewById(R.id.inputSetUdpDiruptionDelay);
        udpDurationInput = (EditText) view.findViewById(R.id.inputSetUdpDiruptionDuration);
        Button setUdpDiruptionButton = (Button) view.findViewById(R.id.ButtonetUdpDiruptionSet);
        setUdpDiruptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CLock.getInstance().myLock();
                try {
                    getApp().callEventsHandler.setUdpDisruptionTimers(Integer.decode(udpDelayInput.getText().toString()), Integer.decode(udpDurationInput.getText().toString()));
                } catch (Throwable th) {
                    Logger.logException("SetTestCallUdpDisruption", th);
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });
        Button clearUdpDiruptionButton = (Button) view.findViewById(R.id.ButtonetUdpDiruptionClear);
        clearUdpDiruptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CLock.getInstance().myLock();
                try {
                    getApp().callEventsHandler.setUdpDisruptionTimers(0, 0);
                } catch (Throwable th) {
                    Logger.logException("SetTestCallUdpDisruption CLEAR", th);
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }

    /**
     * Opens EventListFragment with ListType set to the Events value and ClientId taken from the
     * sNumber of a new CUniqueNr. The listener comes from onAttach.
     */
    public void showEventList() {
        IConfigurationStorage.CUniqueNr nr = new IConfigurationStorage.CUniqueNr();
        Bundle args = new Bundle();

        args.putInt("ListType", EventListType.Events.m_iValue);
        args.putString("ClientId", nr.sNumber);

        m_onItemSelectedListener.onDisplayDetailFragment(args, this, new EventListFragment(), null, false);
    }


    /**
     * Copies the engine's three test connection objects into the widgets under the engine lock,
     * then the UDP disruption timers and the enforced codec. Each setChecked here can fire the
     * listeners from setupConnectionSettings, so the enabled states are applied again after the
     * lock is released.
     */
    public void loadSettings() {
        CLock.getInstance().myLock();
        try {
            Connections.TestConnectionServer testConnectionServer = Connections.getInstance().GetTestConnectionServer();
            Connections.TestServiceProcessor testServiceProcessor = Connections.getInstance().GetTestServiceProcessor();
            Connections.TestVoipGateway testVoipGateway = Connections.getInstance().GetTestVoipGateway();

            useCustomSettingsCheckBox.setChecked(testConnectionServer.use_custom_settings);
            addressInput.setText(testConnectionServer.address);
            addressCheckBox.setChecked(testConnectionServer.overrule_address);
            portInput.setText(Integer.toString(testConnectionServer.port));
            portCheckBox.setChecked(testConnectionServer.overrule_port);
            addressSpInput.setText(testServiceProcessor.address);
            addressSpCheckBox.setChecked(testServiceProcessor.overrule_address);
            gatewayInput.setText(testVoipGateway.address);
            gatewayCheckBox.setChecked(testVoipGateway.overrule_address);
            vtpProxyInput.setText(testConnectionServer.vtpProxy);
            vtpProxyCheckBox.setChecked(testConnectionServer.overrule_vtpProxy);
            sslCheckBox.setChecked(testConnectionServer.ssl);
            vtpCheckBox.setChecked(testConnectionServer.vtp);
            sslVtpCheckBox.setChecked(testConnectionServer.overrule_ssl_vtp);

            // A null result means no disruption is set, and both fields show "0".
            CallModel.UdpDisruptionSettings udpSettings = getApp().callEventsHandler.getUdpDisruption();
            if (null != udpSettings) {
                udpDelayInput.setText(Integer.toString(udpSettings.getFirstTimeout()));
                udpDurationInput.setText(Integer.toString(udpSettings.getSecondTimeout()));
            } else {
                udpDelayInput.setText("0");
                udpDurationInput.setText("0");
            }

            //Media
            Media.TCodec enForcedCodec = CallControl.getInstance().GetEnforcedCodec();
            if (enForcedCodec != null) {
                if (codecCheckBox != null) {
                    codecCheckBox.setChecked(true);
                }
                // Finds the enforced codec in codecList by matching codec, data rate, frame time
                // and sample rate, and selects the first match without animation. If nothing
                // matches, the box is still checked and the spinner keeps its current selection.
                for (int i = 0; i < codecList.size(); i++) {
                    Media.TCodec c = (Media.TCodec) codecList.get(i);
                    if (enForcedCodec.getCodec() == c.getCodec()
                            && enForcedCodec.getDataRate() == c.getDataRate()
                            && enForcedCodec.getFrameTime() == c.getFrameTime()
                            && enForcedCodec.getSampleRate() == c.getSampleRate()) {
                        if (codecSpinner != null) {
                            codecSpinner.setSelection(i, false);
                        }

                        break;
                    }
                }
            } else {
                if (codecCheckBox != null) {
                    codecCheckBox.setChecked(false);
                }
            }

        } finally {
            CLock.getInstance().myUnlock();
        }

        //if checkbox is set, make editfield editable. Otherwise not.
        if (useCustomSettingsCheckBox.isChecked()) {
            addressInput.setEnabled(addressCheckBox.isChecked());
            portInput.setEnabled(portCheckBox.isChecked());
            addressSpInput.setEnabled(addressSpCheckBox.isChecked());
            vtpProxyInput.setEnabled(vtpProxyCheckBox.isChecked());
            sslCheckBox.setEnabled(sslVtpCheckBox.isChecked());
            vtpCheckBox.setEnabled(sslVtpCheckBox.isChecked());
        } else {
            addressInput.setEnabled(false);
            portInput.setEnabled(false);
            addressSpInput.setEnabled(false);
            gatewayInput.setEnabled(false);
            vtpProxyInput.setEnabled(false);
            addressCheckBox.setEnabled(false);
            portCheckBox.setEnabled(false);
            addressSpCheckBox.setEnabled(false);
            vtpProxyCheckBox.setEnabled(false);
            sslVtpCheckBox.setEnabled(false);
            sslCheckBox.setEnabled(false);
            vtpCheckBox.setEnabled(false);
        }
    }

    /**
     * Writes the widget values back to the engine under its lock. The connection settings are sent
     * only when something changed. The codec is either enforced or reset on every call.
     */
    public void saveSettings() {
        CLock.getInstance().myLock();
        try {
            Connections.TestConnectionServer testConnectionServer = Connections.getInstance().GetTestConnectionServer();
            Connections.TestServiceProcessor testServiceProcessor = Connections.getInstance().GetTestServiceProcessor();
            Connections.TestVoipGateway testVoipGateway = Connections.getInstance().GetTestVoipGateway();
            // The three Set calls below run only if at least one field differs from the engine's
            // copy, so an unchanged screen sends no update. Strings are compared with compareTo,
            // so any difference in case counts as a change. The port is compared after
            // Integer.decode, so "0x1F" equals 31. Port text that does not parse keeps the stored port.
            int port;
            try {
                // Integer.decode accepts decimal, "0x" or "#" hex and a leading "0" for octal, so
                // "010" gives 8, not 10.
                port = Integer.decode(portInput.getText().toString());
            } catch (NumberFormatException e) {
                port = testConnectionServer.port;
            }
            if (useCustomSettingsCheckBox.isChecked() != testConnectionServer.use_custom_settings
                    || addressInput.getText().toString().compareTo(testConnectionServer.address) != 0
                    || addressCheckBox.isChecked() != testConnectionServer.overrule_address
                    || port != testConnectionServer.port
                    || portCheckBox.isChecked() != testConnectionServer.overrule_port
                    || addressSpInput.getText().toString().compareTo(testServiceProcessor.address) != 0
                    || addressSpCheckBox.isChecked() != testServiceProcessor.overrule_address
                    || gatewayInput.getText().toString().compareTo(testVoipGateway.address) != 0
                    || gatewayCheckBox.isChecked() != testVoipGateway.overrule_address
                    || vtpProxyInput.getText().toString().compareTo(testConnectionServer.vtpProxy) != 0
                    || vtpProxyCheckBox.isChecked() != testConnectionServer.overrule_vtpProxy
                    || sslCheckBox.isChecked() != testConnectionServer.ssl
                    || vtpCheckBox.isChecked() != testConnectionServer.vtp
                    || sslVtpCheckBox.isChecked() != testConnectionServer.overrule_ssl_vtp) {

                //Something has changed, so send update message.
                Connections.getInstance().SetTestConnectionServer(useCustomSettingsCheckBox.isChecked(),
                        addressInput.getText().toString(), addressCheckBox.isChecked(),
                        port, portCheckBox.isChecked(),
                        vtpProxyInput.getText().toString(), vtpProxyCheckBox.isChecked(),
                        sslCheckBox.isChecked(), vtpCheckBox.isChecked(), sslVtpCheckBox.isChecked());
                Connections.getInstance().SetTestServiceProcessor(useCustomSettingsCheckBox.isChecked(),
                        addressSpInput.getText().toString(), addressSpCheckBox.isChecked());
                Connections.getInstance().SetTestVoipGateway(useCustomSettingsCheckBox.isChecked(),
                        gatewayInput.getText().toString(), gatewayCheckBox.isChecked());
            }

            // The spinner's selected item is the codecList element returned by the adapter's
            // getItem. With the box unchecked or either widget missing, the enforced codec is
            // reset instead.
            if (codecCheckBox != null && codecCheckBox.isChecked() && codecSpinner != null) {
                //Enforce selected codec
                Media.TCodec selectedCodec = (Media.TCodec) codecSpinner.getSelectedItem();
                CallControl.getInstance().SetEnforcedCodec(selectedCodec);
            } else {
                //Reset enforced codec
                CallControl.getInstance().ResetEnforcedCodec();
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void hideMainPane() {
        if (getView() != null) {
            View mainPane = getView().findViewById(R.id.main_pane);
            if (mainPane != null) {
                mainPane.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the stored EnableMicRecording flag, default false, before attaching the listener, so
     * showing it writes nothing back. Each change is stored under the engine lock.
     */
    public void setupRecordMic(View view) {
        recordMicCheckBox = (CheckBox) view.findViewById(R.id.RecordMic_checkbox);
        recordMicCheckBox.setChecked(getApp().configStorage.getConfigBool("EnableMicRecording", false));
        recordMicCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CLock.getInstance().myLock();

                DebugLog.begin();
                try {
                    getApp().configStorage.setGeneralBool("EnableMicRecording", isChecked);
                } finally {
                    DebugLog.end();
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement OnDisplayDetailFragmentListener. Otherwise attaching
        // throws ClassCastException and the fragment cannot open other detail screens.
        if (!(context instanceof BaseFragment.OnDisplayDetailFragmentListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement " + DebugSettingsFragment.class.getName() + ".OnItemSelectedListener");
        }

        m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) context;
    }

    /**
     * If the child back stack has entries, the top one is popped. Otherwise the app goes to the
     * Dialer tab. It always returns true, so the back press counts as handled even when the step
     * fails and is only logged.
     */
    @Override
    public boolean onBackPressed() {
        try {
            // If another child fragment is open, then go back to the previous
            // fragment
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                getChildFragmentManager().popBackStack();
            }

            // As there are no other children, go back to the parent fragment (i.e go back to the dialerview)
            else {
                TabBarController
                        .getInstance()
                        .goToTab(this, BodyFragmentType.Dialer);

            }
        } catch (Exception ex) {
            Logger.error("DEBUG", "onBackPressed() Failed -> error: " + ex.getMessage());
        }
        return true;
    }

    @SuppressLint("InlinedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info("VIEW", "Creating DebugSettings Fragment");
        // The setup methods below only read and wire widgets, apart from setupCodecSpinner, which
        // also fills codecList. The engine's connection values are loaded later in onResume
        // through loadSettings, which needs codecList and all widget fields to be set here.
        int layoutIds = getLayoutIds();
        View view = inflater.inflate(layoutIds, container, false);

        setupDisplayInfo(view);

        setupEchoCanceller(view);

        setupAudioMethod(view);

        setupCodecSpinner(view);

        setupRecordMic(view);

        setupNetworkTraces(view);

        setupConnectionSettings(view);

        setupUdpDisruption(view);

        setupTimerButton(view);

        setupOverviewButton(view);

        setupEventListButton(view);

        setupTestAudioButton(view);

        setupCrashButton(view);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so this fragment keeps no reference to the activity. Clicks that arrive after
        // this point find a null listener.
        m_onItemSelectedListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen saves the widget values to the engine, so edits take effect without a
        // save button.
        saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads from the engine every time the screen comes back. This replaces any widget text
        // that was not saved.
        loadSettings();
    }

    @Override
    public void showMainPane() {
        if (getView() != null) {
            View mainPane = getView().findViewById(R.id.main_pane);
            if (mainPane != null) {
                mainPane.setVisibility(View.VISIBLE);
            }
        }
    }
}
