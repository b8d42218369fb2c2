/*
 * Shows one contact's phone numbers as a list of rows to call, with its call history below.
 * onCreate reads the arguments, or the saved state, to decide how to look up the contact;
 * loadContact then fills the name, the parallel label and number arrays and the avatars, and
 * onCreateView turns those arrays into ContactItem rows. onResume rebuilds both adapters from
 * fresh data and sizes the two lists once layout has run. Tapping a row while logged on opens a
 * call type selector, and the chosen type arrives as a broadcast that checks runtime permissions
 * before placing the call. The identifying fields are written into the arguments on pause and into
 * the saved state, so a recreated fragment can repeat the lookup.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.adapters.CallDetailsAdapter;
import app.adapters.PhoneRowAdapter;
import app.comm.control.CallSessionManager;
import app.comm.control.DialogFactory;
import app.comm.control.FeatureGate;
import app.log.Logger;

import contacts.model.Contact;

import solredor.MobileVoip.NonWidgets.AvatarLoader;
import solredor.MobileVoip.NonWidgets.ContactItem;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.CallTypeSelector;
import solredor.VoipGain.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.CallLogManager;

public class ContactDetailsFragment extends BaseFragment{
	private TextView nameView;
	private ListView contactListView;
	private ListView callHistoryListView;
	private ImageView smallAvatarView;
	private ImageView largeAvatarView;
	private RelativeLayout detailsHolder;

	private PhoneRowAdapter contactAdapter;
	private CallDetailsAdapter callHistoryAdapter;

	private ArrayList<ContactItem> contactItems = new ArrayList<ContactItem>();
	private ArrayList<CallLogManager.CallLogEntry> callHistory = new ArrayList<CallLogManager.CallLogEntry>();

	private String contactId;
	private String contactName;
	private String contactNumber;
	private Contact.ContactType contactType = Contact.ContactType.Unknown;
	private ContactDetailType detailType=ContactDetailType.Unknown;

	/**
	 * Static, so every instance of this fragment shares one value; onCreateView resets it to 0
	 * whenever it builds at least one row.
	 */
	private static int selectedPosition;
	/**
	 * Index of the highlighted row, or -1 for none; it is set on a tap and reset to -1 when the
	 * call type selector closes.
	 */
	private int selectedIndex=-1;
	/**
	 * Pixel height of one row, read in onCreateView and used by the sizing runnable posted in
	 * onResume.
	 */
	private int itemHeight=0;
	private Bitmap smallAvatarBitmap;
	private Bitmap largeAvatarBitmap;
	/**
	 * itemLabels and itemNumbers are parallel arrays filled by loadContact, and onCreateView pairs
	 * them by index to build rows.
	 */
	private String[] itemLabels;
	private String[] itemNumbers;
	private ContactItem selectedItem;
	/**
	 * Set from the selector broadcast and kept, so placeSelectedCall can reuse it later.
	 */
	private String selectedCallType;
	/**
	 * These flags record whether this fragment has already asked for each permission; after that
	 * first request, it asks again only while the system still shows a rationale, and otherwise
	 * opens the app info page.
	 */
	private boolean audioPermissionRequested;
	private boolean phonePermissionRequested;

	public int getSelectedPosition(){return selectedPosition;}
	public void setSelectedPosition(int position){selectedPosition = position;}

	/**
	 * Places a call to the selected row's number with the last chosen call type, and does nothing
	 * unless a type, a number and a name are all set.
	 */
	public void placeSelectedCall(){
		if(selectedCallType!=null && selectedItem.number!=null && contactName!=null){
			CallSessionManager.getInstance().placeCall("Contact Details", selectedCallType, selectedItem.number,
					contactName, getBaseActivity());
		}
	}

	/**
	 * Called from onResume and on every call log change broadcast, it reloads everything and
	 * replaces both adapters.
	 */
	private void updateViews(){
		// load contact data and its call history
		loadContact();

		// The history lookup uses the numbers in contactItems, which onCreateView builds, so it
		// covers the rows currently shown rather than the arrays loadContact just filled.
		loadCallHistory();

		contactAdapter = new PhoneRowAdapter(getActivity(), (R.layout.listview_row_contactdetails_item), contactItems, this);
		contactListView.setAdapter(contactAdapter);
		contactAdapter.notifyDataSetChanged();

		// The history list is hidden when empty, and the sizing code in onResume branches on the
		// same test.
		if(callHistory !=null && callHistory.size()>0){
			callHistoryAdapter = new CallDetailsAdapter(getActivity(), (R.layout.listview_row_history_calldetails_item), callHistory, true);
			callHistoryListView.setAdapter(callHistoryAdapter);
			callHistoryAdapter.notifyDataSetChanged();
			callHistoryListView.setVisibility(View.VISIBLE);
		}else{
			callHistoryListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks a lookup route by contactType: Voip looks up by name and Phone by id. Unknown looks up
	 * by name only when the name differs from the number ignoring case, then falls back to the
	 * number. If both fail, it builds a transient Contact whose name falls back to the number,
	 * with that number labeled as unspecified. So for Unknown, contact is non-null whenever the
	 * app and the contacts handler exist.
	 */
	private void loadContact(){
		AvatarLoader avatarLoader = AvatarLoader.getInstance();
		Contact contact = null;
		// check for invalid field
		if((getApp()!=null)&&(getApp().contactsHandler!=null)&&(contactType!=null)) {
			switch (contactType){
				case Voip:
					if(contactName!=null)
						contact= getApp().contactsHandler.findContactByName(contactName);
					break;
				case Phone:
					if(contactId!=null)
						contact = getApp().contactsHandler.findContactById(contactId);
					break;
				case Unknown:
					if((contactName!=null)&&(contactNumber!=null)
							&&contactName.compareToIgnoreCase(contactNumber)!=0)
						contact= getApp().contactsHandler.findContactByName(contactName);
					if((contactNumber!=null)&&(contact==null))
						contact = getApp().contactsHandler.findContactByNumber(contactNumber);
					if(contact==null){
						contact=new Contact();
						if(contactName==null || contactName.isEmpty())
							contactName = contactNumber;
						contact.setName(contactName);
						if(contactNumber!=null)
							contact.addNumber(contactNumber, getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED));
					}
					break;
			}
		}
		// The stored name replaces the one passed in, and the label array always has at least one
		// slot, so index 0 can be written even when the contact has no numbers.
		if(contact!= null) {
			contactName = contact.getName();
			if(contact.getNumbers().length>0)
				itemLabels = new String[contact.getNumbers().length];
			else
				itemLabels = new String[1];
			// Outside the Contact detail type, such as History, only the single number passed in
			// is shown, and its label is taken from the stored number that matches it ignoring
			// case.
			if (detailType != ContactDetailType.Contact) {
				for (Contact.ContactNumber number : contact.getNumbers()) {
					if (number.number.compareToIgnoreCase(contactNumber) == 0) {
						itemLabels[0] = number.label;
						break;
					}
				}
				if (itemLabels[0] == null || itemLabels[0].isEmpty())
					itemLabels[0] = getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);
				itemNumbers = new String[1];
				itemNumbers[0] = contactNumber;
			} else {
				// Contact detail type: every stored number is shown, with labels taken from
				// getNumbers and numbers from getNumberList, paired by position.
				int i=0;
				for(Contact.ContactNumber number : contact.getNumbers()) {
					itemLabels[i++] = number.label;
				}
				itemNumbers = new String[contact.getNumberList().size()];
				itemNumbers = contact.getNumberList().toArray(itemNumbers);
			}
			// load avatar if not cached
			if (!contact.hasCachedAvatar())
				contact.setAvatar(getApp().contactsHandler.loadAvatar(contact.getId()));
			if(contact.hasCachedAvatar())
				smallAvatarBitmap = contact.getCachedAvatar();
			// load big avatar
			if(getApp().notificationHelper.isEnabled(FeatureGate.Feature.show_LargeContactAvatars)){
				if (!contact.hasPhoto()) {
					Bitmap photo = avatarLoader.loadContactPhoto(contact.getId());
					if (photo != null) {
						contact.setPhoto(photo);
						largeAvatarBitmap = contact.getPhoto();
					}
				} else
					largeAvatarBitmap = contact.getPhoto();
			}
		}else{
			// With no contact found, the name becomes empty rather than null, so loadCallHistory
			// still runs its loop.
			contactName="";
		}
	}

	/**
	 * Clears first so repeated calls do not duplicate entries. It then gathers the entries for
	 * each row's number paired with the contact name, merges them, and sorts them by
	 * CallLogEntry's natural order; if the app or the contacts handler is missing, the loop stops
	 * early.
	 */
	private void loadCallHistory(){
		if(contactName!=null) {
			callHistory.clear();
			for(int i=0;i< contactItems.size();i++){
				String number = contactItems.get(i).number;
				if(number!=null){
					// check for invalid field
					if ((getApp() == null) || (getApp().contactsHandler == null))
						break;
					ArrayList<CallLogManager.CallLogEntry> newItems=getApp().contactsHandler.getCallHistory(contactName, number);
					if(newItems!=null && newItems.size()>0)
						callHistory.addAll(newItems);
				}
			}
			if(callHistory.size()>0)
				Collections.sort(callHistory);
		}
	}

	/**
	 * Static, so the layout can be resolved without an instance; onCreateView inflates it.
	 */
	public static int getLayoutIds(){
		return R.layout.detail_fragment_contactdetails;
	}

	/**
	 * Writes only non-empty strings, and writes the enums as their int values; the keys match
	 * those read back in onCreate and onActivityCreated.
	 */
	private void saveArguments(Bundle outState){
		if (contactId!=null && !contactId.isEmpty())
			outState.putString("ContactId", contactId);

		if (contactName!=null && !contactName.isEmpty())
			outState.putString("ContactName", contactName);

		if (contactNumber!=null && !contactNumber.isEmpty())
			outState.putString("ContactNumber", contactNumber);

		if (contactType!=null)
			outState.putInt("ContactType", contactType.getValue());

		if (detailType!=null)
			outState.putInt("ContactDetailType", detailType.getValue());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restores the same identity fields that onCreate reads, with 0 and -1 as the enum
		// defaults, but does no lookup; the next lookup runs in updateViews during onResume.
		if (savedInstanceState != null){
			contactId = savedInstanceState.getString("ContactId", null);
			contactName = savedInstanceState.getString("ContactName", null);
			contactNumber = savedInstanceState.getString("ContactNumber", null);
			contactType=Contact.ContactType.fromValue(savedInstanceState.getInt("ContactType", 0));
			detailType=ContactDetailType.valueOf(savedInstanceState.getInt("ContactDetailType", -1));
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host must implement both listener interfaces, or attaching throws a
		// ClassCastException; onResume and onDestroy call the detail-change listener, and onDetach
		// clears both.
		if (context instanceof BaseFragment.OnDetailChangeListener) {
			m_onDetailChangeListener = (BaseFragment.OnDetailChangeListener) context;
		} else {
			throw new ClassCastException(context.toString()+ " must implement "
					+ ContactDetailsFragment.class.getName() + ".OnDetailChangeListener");
		}

		if (context instanceof BaseFragment.OnDisplayDetailFragmentListener) {
			m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) context;
		} else {
			throw new ClassCastException(context.toString()
					+ " must implement " + ContactDetailsFragment.class.getName() + ".OnItemSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When saved state exists it takes precedence over the original arguments.
		Bundle arguments = savedInstanceState == null?getArguments():savedInstanceState;

		if (arguments != null) {
			detailType=ContactDetailType.valueOf(arguments.getInt("ContactDetailType", -1));
			// Contact with Voip keeps only the name and Contact with Phone keeps only the id, so
			// loadContact takes exactly one route. History forces Unknown and keeps both name and
			// number. The Unknown detail type keeps the defaults.
			switch(detailType){
				case Contact:
					contactType = Contact.ContactType.fromValue(arguments.getInt("ContactType", 0));
					switch(contactType){
						case Voip:
							contactId = null;
							contactName = arguments.getString("ContactName");
							break;
						case Phone:
							contactId = arguments.getString("ContactId");
							contactName = null;
							break;
					}
					break;
				case History:
					contactType = Contact.ContactType.Unknown;
					contactName = arguments.getString("ContactName");
					contactNumber = arguments.getString("ContactNumber");
					break;
				case Unknown:
					break;
			}
			// Runs before onCreateView, so the name, numbers, labels and avatars are ready when
			// the views are built.
			loadContact();
		}
	}

	@Override
	public void onDestroy() {
		// Tells the host the detail view is going away, before the base class tears down.
		m_onDetailChangeListener.onDetailChanged(false, this);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(getLayoutIds(), container, false);

		contactListView = v.findViewById(R.id.ListViewPhoneList);
		contactListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						// Only a logged-on user can pick a row; anyone else gets the login popup.
						if(((MobileVoipApplication)
								getBaseActivity().getApplication()).userAccountHandler.getCurrentUserState()==IUserAccount.UserState.LoggedOn) {
							selectedItem = (ContactItem) parent.getItemAtPosition(position);
							if (selectedItem != null) {
								selectedIndex = position;
								contactAdapter.setSelectedPosition(selectedIndex);
								// The row's screen position, minus the status bar height, gives a
								// top offset within the content area; it is passed with the x
								// position, the row height and the navigation bar height so the
								// selector can be placed next to the row.
								int[] location = new int[2];
								int statusBarHeight=getStatusBarHeight();
								view.getLocationOnScreen(location);
								CallTypeSelector.getInstance().show(getBaseActivity(), location[1] - statusBarHeight,
										location[0], view.getHeight(),getNavigationBarHeight());
								// Redraws the list so the adapter shows the new highlight.
								contactAdapter.notifyDataSetChanged();
							}
						}else{
							showLoginPopup();
						}
					}
				});

		callHistoryListView = v.findViewById(R.id.ListViewHistoryDetailsCallsCalls);
		detailsHolder=v.findViewById(R.id.contact_details_holder);
		nameView = v.findViewById(R.id.ContactDetailsTextViewName);
		// Holds number-plus-label keys to skip duplicate rows: the same number stored twice with
		// the same label gives one row, but with two different labels it gives two.
		Vector<String> numbers =new Vector<String>();

		if(contactName!=null)
			nameView.setText(contactName);
		// Rows and avatars are set up only when loadContact produced numbers.
		if(itemNumbers!=null) {
			contactItems.clear();
			int i=0;
			for (String number : itemNumbers) {
				if(!numbers.contains(number+itemLabels[i])) {
					contactItems.add(new ContactItem(number, itemLabels[i]));
					numbers.add(number + itemLabels[i]);
				}
				i++;
			}
			if(getApp().notificationHelper.isEnabled(FeatureGate.Feature.show_SmallContactAvatars)) {
				smallAvatarView = v.findViewById(R.id.ContactDetailsImageViewAvatar);
				smallAvatarView.setVisibility(View.VISIBLE);
				if (smallAvatarBitmap != null) {
					smallAvatarView.clearColorFilter();
					smallAvatarView.setImageBitmap(smallAvatarBitmap);
				}else{
					// With no bitmap, the default image is tinted with the placeholder color.
					smallAvatarView.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.PlaceholderAvatar));
				}
			}
			if(getApp().notificationHelper.isEnabled(FeatureGate.Feature.show_LargeContactAvatars)) {
				// The large photo view is looked up by resource name at runtime, not by a
				// generated id.
				largeAvatarView = v.findViewById(getResources().getIdentifier(
						"ContactDetailsLargePhoto", "id", getPackageName()));
				if (largeAvatarBitmap != null) {
					largeAvatarView.setImageBitmap(largeAvatarBitmap);
				}
			}
			if(contactItems.size()>0)
				selectedPosition=0;
		}
		// Read here so the runnable posted in onResume has a row height to work with.
		itemHeight = getResources().getDimensionPixelSize(R.dimen.contact_details_item_height);
		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		m_onDetailChangeListener =null;
		m_onItemSelectedListener =null;
	}
	@Override
	public void onPause() {
		super.onPause();
		// Writing into the arguments bundle means a later onCreate without saved state sees the
		// current values, such as the name found by the lookup.
		Bundle outState = getArguments();
		if (outState != null) {
			saveArguments(outState);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, then reports this detail as shown.
		updateViews();
		m_onDetailChangeListener.onDetailChanged(true,this);
		// I need to calculate the two listviews height
		View v = getView();
		if(v==null)
			return;
		// Posted so it runs after layout, when the holder height and the list's top position are
		// measured.
		v.post(new Runnable() {
			@Override
			public void run() {
				if (callHistory.size()>0) {
					// This is the space from the top of the numbers list to the bottom of the
					// holder, which the two lists share.
					int maxHeight = detailsHolder.getHeight()-contactListView.getTop();
					int blockHeight = itemHeight;
					int listHeight3 = 0;
					int listHeight2 = 0;
					switch (detailType) {
						// With itemHeight 100 and three numbers: listHeight3 is 300 and
						// listHeight2 is 200, and since 300 is not less than 200 the numbers list
						// gets 200 and history gets maxHeight minus 200. With one number, 100 is
						// less than 200, so the numbers list gets 100.
						case Contact:
							listHeight3 = blockHeight * contactItems.size();
							listHeight2 = 2 * blockHeight;
							if (listHeight3<listHeight2)
								listHeight2=blockHeight * contactItems.size();
							listHeight3=maxHeight -listHeight2;
							break;
						case History:
							// A History view shows a single number, so one row height is enough
							// and the rest goes to history.
							listHeight2 = blockHeight;
							listHeight3=maxHeight -blockHeight;
							break;
					}
					RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams) contactListView.getLayoutParams();
					layoutParams.height = listHeight2;
					contactListView.setLayoutParams(layoutParams);

					layoutParams = (RelativeLayout.LayoutParams) callHistoryListView.getLayoutParams();
					layoutParams.height = listHeight3;
					callHistoryListView.setLayoutParams(layoutParams);
				}else{
					// With no history, only the numbers list is sized; for Contact the same rule
					// caps it at two rows.
					int blockHeight = itemHeight;
					int listHeight2 = 0;
					switch (detailType) {
						case Contact:
							int listHeight3 = blockHeight * contactItems.size();
							listHeight2 = 2 * blockHeight;
							if (listHeight3<listHeight2)
								listHeight2=blockHeight * contactItems.size();
					}
					RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams) contactListView.getLayoutParams();
					layoutParams.height = listHeight2;
					contactListView.setLayoutParams(layoutParams);
				}
			}
		});
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved state receives the same keys as the arguments, so onCreate and onActivityCreated
		// can read either bundle.
		saveArguments(outState);
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription m_broadcastSubscription) {
		Logger.debug("FRAGMENT", "[ContactDetailsFragment] - registerBroadcastReceivers: Register receivers");

		// The selector reports the chosen call type here. It is stored first, then checked against
		// the needed runtime permission, and the call is placed only when nothing is missing.
		m_broadcastSubscription.subscribe("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR", new BroadcastEvents.BroadcastListener() {
			@Override
			public void receive(Intent intent) {
				selectedCallType = intent.getStringExtra("solredor.MobileVoip.Value.SELECTED_CALLTYPE");
				if (selectedItem != null) {
					boolean permissionsError = false;

					// A VOIP call needs RECORD_AUDIO on API 23 and later; if it is denied, an
					// explanation dialog is shown instead of calling, and its OK button starts the
					// request.
					if(selectedCallType.equalsIgnoreCase("VOIP Call")
							&& Build.VERSION.SDK_INT>= Build.VERSION_CODES.M
							&&getBaseActivity()!=null
							&& ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED){

						Logger.warn("PERMISSION", "[" + getClass().getName() + "]"
								+ " onItemClick() -> We've not been granted the RECORD_AUDIO permission"
								+ " -> requestPermissions()");

						permissionsError = true;

						getApp().userAccountHandler.showDialog(
								getBaseResources().getString(R.string.Permission_Title),
								getBaseResources().getString(R.string.Permission_Explanation_RecordAudio),
								new DialogFactory.DialogConfig.DialogButton(
										getResources().getString(R.string.Global_ButtonTextOk),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// On a first request, or if the system would still
												// show its permission prompt, it is requested here.
												// Otherwise the user is sent to the app info page to
												// grant the permission there.
												BaseActivity activity = getBaseActivity();
												if(activity!=null
														&& (!audioPermissionRequested
														|| ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO))) {
													audioPermissionRequested = true;
													// Register by remember we asked for permissions on this screen
													activity.currentFragment=ContactDetailsFragment.this;
													ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.RECORD_AUDIO},
															2);
												}else{
													openAppInfoPage();
												}
											}
										}
								),
								new DialogFactory.DialogConfig.DialogButton(
										getResources().getString(R.string.Global_ButtonTextCancel),
										null)
						);
					}
					// Local Access needs CALL_PHONE, which is handled the same way as the audio
					// permission.
					if(selectedCallType.equalsIgnoreCase("Local Access")
							&& Build.VERSION.SDK_INT>= Build.VERSION_CODES.M
							&&getBaseActivity()!=null
							&& ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED){
						Logger.warn("PERMISSION", "[" + getClass().getName() + "]"
								+ " onItemClick() -> We've not been granted the CALL_PHONE permission"
								+ " -> requestPermissions()");

						permissionsError = true;

						getApp().userAccountHandler.showDialog(
								getBaseResources().getString(R.string.Permission_Title),
								getBaseResources().getString(R.string.Permission_Explanation_PhoneCall),
								new DialogFactory.DialogConfig.DialogButton(
										getResources().getString(R.string.Global_ButtonTextOk),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												BaseActivity activity = getBaseActivity();
												if(activity!=null
														&& (!phonePermissionRequested
														|| ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE))) {
													phonePermissionRequested = true;
													// Register by remember we asked for permissions on this screen
													activity.currentFragment=ContactDetailsFragment.this;
													ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CALL_PHONE},
															7);
												}else{
													openAppInfoPage();
												}
											}
										}
								),
								new DialogFactory.DialogConfig.DialogButton(
										getResources().getString(R.string.Global_ButtonTextCancel),
										null)
						);
					}
					// The call is placed only when neither permission dialog was shown.
					if(!permissionsError){
						CallSessionManager.getInstance().placeCall("Contact Details", selectedCallType, selectedItem.number,
								contactName, getBaseActivity());
					}
				}
			}
		});

		m_broadcastSubscription.subscribe("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_GONE", new BroadcastEvents.BroadcastListener() {
			@Override
			public void receive(Intent intent) {
				// When the selector closes, the row highlight is cleared.
				selectedIndex = -1;
				contactAdapter.setSelectedPosition(selectedIndex);
				contactAdapter.notifyDataSetChanged();
			}
		});

		m_broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED", new BroadcastEvents.BroadcastListener() {
			@Override
			public void receive(Intent intent) {
				// When the call log changes, the contact and history are reloaded in full, and
				// both adapters are replaced.
				updateViews();
			}
		});
	}
}
