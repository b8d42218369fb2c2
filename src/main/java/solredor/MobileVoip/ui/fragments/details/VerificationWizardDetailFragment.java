/*
 * Hosts a multi-step phone-number verification wizard inside one container, swapping child
 * fragments for the caller-id, select-method, enter-code and auto-verify steps. A
 * VerificationState restored in onCreate picks the first step in onViewCreated, and later steps
 * are pushed by public calls from the child steps and by verification broadcasts. The entered
 * number, its type and the chosen verification method are kept here so the steps can share them,
 * and they survive re-creation through the saved-state bundle. Back presses pop the child back
 * stack but never remove its first entry. Calls into the user-account handler are made while
 * holding the shared CLock.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.comm.control.DialogFactory.Verification;
import app.log.DebugLog;
import app.log.Logger;
import app.callerid.wizard.AutoVerifyCallerIdFragment;
import app.callerid.wizard.CallerIdInfoFragment;
import app.callerid.wizard.EnterCodeFragment;
import app.callerid.wizard.VerificationSelectMethodFragment;

import solredor.MobileVoip.enums.VerificationState;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipGain.R;

import java.util.List;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

/**
 * Resumed and destroyed events are reported to the host activity's OnDetailChangeListener, so the
 * host must implement that interface.
 */
public class VerificationWizardDetailFragment extends BaseFragment {

	public VerificationWizardDetailFragment()
				{
				}

	public static int getLayoutIds()
				{
				return R.layout.detail_fragment_verification_wizard;
				}

	/**
	 * Null until onCreateView runs; showCallerIdStep and showAutoVerifyFragment check it and add
	 * nothing before the view exists.
	 */
	private FrameLayout wizardContainer;
	private UserAccount.PhoneNumberType phoneNumberType = UserAccount.PhoneNumberType.Unspecified;
	private String phoneNumber = null;
	/**
	 * Country prefix kept apart from the number; updatePhoneNumber strips it from stored numbers
	 * when matching, and an empty prefix matches every stored number.
	 */
	private String phoneNumberPrefix = "";
	private Verification.Selection verificationType = Verification.Selection.Unspecified;
	/**
	 * Set by both verification broadcasts and used to start and to cancel an auto-verify request;
	 * unlike the four values in onSaveInstanceState it is not saved, so it is null again after
	 * re-creation.
	 */
	private String autoVerifyPhoneNumber = null;

	private VerificationState state = VerificationState.unknown;

	public void showCallerIdStep()
				{
				addCallerIdFragment(false);
				}

	/**
	 * autoLocated is passed to the caller-id step as its auto-select-country flag; the step
	 * replaces whatever is in the container and is added to the back stack.
	 */
	public void addCallerIdFragment(boolean autoLocated)
				{
				if (wizardContainer != null)
					{
					CallerIdInfoFragment f = new CallerIdInfoFragment();
					f.setAutoSelectCountry(autoLocated);

					FragmentManager fm = getChildFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.replace(R.id.verification_wizard, f, CallerIdInfoFragment.class.getName());
					ft.addToBackStack(f.getTag());
					ft.commit();
					}
				}

	/**
	 * Appends the number entered in the wizard to the account's existing numbers and sends the
	 * whole list back, all while holding CLock. With two stored numbers the array has three slots:
	 * slots 0 and 1 copy the stored numbers in order and slot 2 holds the new number and type.
	 * With no stored numbers the new number sits in slot 0, which is the one the log line prints.
	 */
	public void savePhoneNumbers()
				{
				CLock.getInstance().myLock();
                DebugLog.begin();

                try
					{
					UserAccount.PhoneNumberInfo sipData = getApp().userAccountHandler.getPhoneNumberInfo();

					int nrPhones = sipData.phoneVerifyInfoList.size() + 1;
					UserAccount.PhoneInfo[] nums = new UserAccount.PhoneInfo[nrPhones];

					// existing numbers first, the new number last
					for (int i = 0; i < nrPhones; i++)
						if (i == (nrPhones - 1)) nums[i] = new UserAccount.PhoneInfo(phoneNumberType, phoneNumber);
						else nums[i] = sipData.phoneVerifyInfoList.get(i).phoneInfo;

					Logger.info("PHONENUMBERS",
					         "[VerificationWizardDetailFragment::addPhoneNumber] call -> getApp().mUserControl.SetPhoneNumbers()[" + nums.length
					         + "], number[0]: " + nums[0].phoneNr);
					getApp().userAccountHandler.setPhoneNumbers(nums, false);
					}
				finally
					{
					// Runs in finally so the debug scope and the lock are released even when
					// reading or setting the numbers throws.
					DebugLog.end();
					CLock.getInstance().myUnlock();
					}
				}

	public String getPhoneNumber()
				{
				return phoneNumber;
				}

	public UserAccount.PhoneNumberType getPhoneNumberType()
				{
				return this.phoneNumberType;
				}

	public Verification.Selection getVerificationType()
				{
				return this.verificationType;
				}

	/**
	 * The prefix is stored apart from the number because updatePhoneNumber removes it from stored
	 * numbers before comparing them with the entered one.
	 */
	public void setPhoneNumberAndPrefix(String phoneNumber, String phoneNumberPrefix)
				{
				this.phoneNumber = phoneNumber;
				this.phoneNumberPrefix = phoneNumberPrefix;
				}

	public void setPhoneNumberType(UserAccount.PhoneNumberType type)
				{
				phoneNumberType = type;
				}

	public void setState(final VerificationState state)
				{
				this.state = state;
				}

	@Override
	public void onAttach(Context context)
                {
                super.onAttach(context);

                // Fails fast at attach time, because onResume and onDestroy call the listener
                // without a null check.
                if (!(context instanceof OnDetailChangeListener))
					{
					throw new ClassCastException(context.toString() + " must implement " + VerificationWizardDetailFragment.class.getName() + ".OnDetailChangeListener");
					}
                m_onDetailChangeListener = (OnDetailChangeListener) context;
                }

	/**
	 * Returns TRUE only when the wizard popped one of its own steps; with one entry or none it
	 * returns FALSE so the host can handle the key itself, and any exception is logged and also
	 * gives FALSE.
	 */
	@Override
	public boolean onBackPressed()
                {
                Boolean bHandled = Boolean.FALSE;
                try
                   {
                   androidx.fragment.app.FragmentManager childFragmentManager = getChildFragmentManager();
                   int nrFragment = childFragmentManager.getBackStackEntryCount();

                   if (nrFragment > 0)
                      {
                      // get last fragment
                      List<Fragment> fragments = childFragmentManager.getFragments();
                      Fragment fragment = null;

                      if (fragments != null)
                         {
                         for (Fragment f : fragments)
                             {
                             if (f != null)
                                fragment = f;
                             }
                         }

                      if (fragment != null)
                         {
                         // Leaving the auto-verify step cancels the pending request, but only when
                         // a broadcast supplied its number; the cancel toast is shown either way.
                         if (fragment instanceof AutoVerifyCallerIdFragment)
                            {
                            if (autoVerifyPhoneNumber != null)
                               {
                               Logger.debug("VerificationWIZ", ">>>> Cancel the Auto Verify Request.");
                               CLock.getInstance().myLock();
                               try
								  {
								   getApp().userAccountHandler.cancelAutoVerify(autoVerifyPhoneNumber);
								  }
							   finally
								  {
								  CLock.getInstance().myUnlock();
								  }
                               }

                            getApp().userAccountHandler.showToast(MobileApplication.instance.getResources().getString(
									R.string.LayoutCurphone_CancelAutoVerifyInfo), Toast.LENGTH_SHORT, Gravity.CENTER);
                            }
                         }

                      // The first step is never popped, so the wizard always keeps one visible
                      // step.
                      if (nrFragment > 1)
						{
						getChildFragmentManager().popBackStack();
						bHandled = Boolean.TRUE;
						}
					  }
                   }
				catch (Exception e)
					{
					Logger.error("VERIFY", "onBackPressed() Failed -> error: " + e.getMessage());
					}
                return bHandled;
                }

	/**
	 * A saved state takes precedence over the launch arguments, because both use the same keys and
	 * the saved one reflects later progress; missing keys fall back to unknown or Unspecified.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
                {
                super.onCreate(savedInstanceState);
                Bundle bundle = savedInstanceState;

                if (bundle == null)
					bundle = this.getArguments();

                if (bundle != null)
					{
					// get verification state
					state = VerificationState.valueOf(bundle.getInt("MobibleVoipApplication_Broadcast_Verification_Value_State",
							VerificationState.unknown.getValue()));

					phoneNumber = bundle.getString("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
					phoneNumberType = UserAccount.PhoneNumberType.parse(bundle.getInt("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype",
							UserAccount.PhoneNumberType.Unspecified.getId()));
					verificationType = Verification.Selection.fromValue(bundle.getInt("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype",
							Verification.Selection.Unspecified.getValue()));
					}
                }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
                {
                final View layout = inflater.inflate(getLayoutIds(), container, false);

				wizardContainer = (FrameLayout) layout.findViewById(R.id.verification_wizard);

                return layout;
                }

	@Override
	public void onDestroy()
                {
                // Reports the detail as gone before the base class tears down; the listener is
                // still set here because onDetach clears it later.
                m_onDetailChangeListener.onDetailChanged(Boolean.FALSE, this);
                super.onDestroy();
                }

	@Override
	public void onDetach()
                {
                super.onDetach();
                m_onDetailChangeListener = null;
                }

	@Override
	public void onResume()
                {
                super.onResume();
                m_onDetailChangeListener.onDetailChanged(Boolean.TRUE, this);
                }

	/**
	 * Only the state, number, number type and verification type are saved, using the keys read
	 * back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
                {
                outState.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", state.getValue());
                outState.putString("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", phoneNumber);
                outState.putInt("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", phoneNumberType.getId());
                outState.putInt("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", verificationType.getValue());
                super.onSaveInstanceState(outState);
                }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
                {
                super.onViewCreated(view, savedInstanceState);

                FragmentManager fm = getChildFragmentManager();
                int backStackEntryCount = fm.getBackStackEntryCount();

                // An empty child back stack means first creation; after re-creation the child
                // manager restores its own steps, so no step is added a second time.
                if (backStackEntryCount < 1)
					{
					switch (state)
						{
						case addCallerId:
							showCallerIdStep();
							break;

						case verificationSelectMethod:
							showSelectMethodStep();
							break;

						case verificationEnterCode:
							showEnterCodeStep();
							break;

						// This state shows no step directly: it only asks for an auto-verify, and
						// the auto-verify step is added once the verification broadcast reports
						// the AutoVerify type.
						case verificationAutoVerify:
							CLock.getInstance().myLock();
							try
								{
								getApp().userAccountHandler.requestAutoVerify();
								}
							finally
								{
								CLock.getInstance().myUnlock();
								}
							break;

						case unknown:
						default:
							break;
						}

					}
                }

	public void setVerificationType(Verification.Selection verificationType)
				{
				this.verificationType = verificationType;
				}

	/**
	 * Replaces the entered number with the stored form of the same number and passes it to the
	 * select-method step, if that step is present. Example: with prefix "+99", a stored
	 * "+99123456" gives "123456", which an entered "0123456" contains, so the number becomes
	 * "+99123456". The first stored number that matches wins.
	 */
	public void updatePhoneNumber(UserAccount.PhoneNumberInfo sipData)
				{
				List<Fragment> allFragments = getChildFragmentManager().getFragments();
				VerificationSelectMethodFragment fragment = null;

				if (allFragments != null)
					for (Fragment f : allFragments)
						if (f instanceof VerificationSelectMethodFragment)
							{
							fragment = (VerificationSelectMethodFragment) f;
							break;
							}

				// take over the stored form of the entered number
				if (fragment != null)
					for (UserAccount.PhoneVerifyInfo v : sipData.phoneVerifyInfoList)
						{
						int prefixLength = phoneNumberPrefix.length();
						// A stored number that does not begin with the prefix is skipped before
						// substring is taken.
						if (!v.phoneInfo.phoneNr.startsWith(phoneNumberPrefix))
							continue;
						String checkNumber = v.phoneInfo.phoneNr.substring(prefixLength);

						if (v.phoneInfo.phoneNr.startsWith(phoneNumberPrefix) && phoneNumber.contains(checkNumber))
							{
							phoneNumber = v.phoneInfo.phoneNr;
							fragment.setPhoneNumber(phoneNumber);
							break;
							}
						}
				}

	public void startAutoVerify()
				{
				showAutoVerifyFragment(false);
				}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription subscription)
                {
                // A verification update always records the phone number; a missing type extra
                // reads as -1, and only the AutoVerify type opens the auto-verify step.
                subscription.subscribe("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", new BroadcastEvents.BroadcastListener()
                {
                @Override
                public void receive(Intent intent)
                    {
                    autoVerifyPhoneNumber = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
                    final int verificationType = intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", -1);
                    final int result = intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", -1);

                    if (verificationType == Verification.Selection.AutoVerify.getValue())
                       {
                       startAutoVerify();
                       }
                    }
                });

                // A validation update only records the phone number for later auto-verify calls.
                subscription.subscribe("solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE", new BroadcastEvents.BroadcastListener()
                {
                @Override
                public void receive(Intent intent)
                    {
                    autoVerifyPhoneNumber = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
                    final int numberType = intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", -1);
                    }
                });

                super.registerBroadcastReceivers(subscription);
                }

	/**
	 * wentBack turns the call into a back press instead of showing the step; otherwise the
	 * auto-verify step gets the number last received by broadcast.
	 */
	public void showAutoVerifyFragment(boolean wentBack)
				{
				if (wentBack)
					{
					onBackPressed();
					}
				else
					{
					if (wizardContainer != null)
						{
						AutoVerifyCallerIdFragment f = new AutoVerifyCallerIdFragment();
						f.setVerifyNumber(autoVerifyPhoneNumber);
						FragmentManager fm = getChildFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();

						ft.replace(R.id.verification_wizard, f, AutoVerifyCallerIdFragment.class.getName());
						ft.addToBackStack(f.getTag());
						ft.commit();
						}
					}
				}

	public void showEnterCodeStep()
				{
				final EnterCodeFragment f = new EnterCodeFragment();
				final FragmentManager fm = getChildFragmentManager();
				final FragmentTransaction ft = fm.beginTransaction();

				ft.replace(R.id.verification_wizard, f, EnterCodeFragment.class.getName());
				ft.addToBackStack(f.getTag());
				ft.commit();
				}

	/**
	 * The entered number is saved to the account before the method choice is shown, so the next
	 * step works on the stored list.
	 */
	public void showSelectMethodStep()
				{
				savePhoneNumbers();

				final VerificationSelectMethodFragment f = new VerificationSelectMethodFragment();
				final FragmentManager fm = getChildFragmentManager();
				final FragmentTransaction ft = fm.beginTransaction();

				ft.replace(R.id.verification_wizard, f, VerificationSelectMethodFragment.class.getName());
				ft.addToBackStack(f.getTag());
				ft.commit();
				}
}
