/*
 * Binds contacts either to an indexed contact-list row or to a dialer suggestion row, choosing per
 * row by whether the inflated layout contains the index-letter view. It also implements
 * SectionIndexer for fast scrolling. The constructor can sort the list in place, then fills two
 * position-keyed maps in one pass: sectionLetters marks where a visible letter or favorites header
 * appears, and the values of sectionLabels become the sections array. The section lookups
 * translate between section indexes and list positions through the insertion order of
 * sectionLabels. The mode decides how favorites are handled, both in that pass and when rows are
 * bound.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.comm.control.CallHistoryData;

import contacts.model.Contact;
import solredor.MobileVoip.NonWidgets.AvatarLoader;
import solredor.VoipGain.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ContactsAdapter extends ArrayAdapter<Contact> implements SectionIndexer {
	private int resourceId = 0;
	private List<Contact> items = null;
	private Context context = null;
	private String[] sections = null;
	/**
	 * LinkedHashMap keeps insertion order, which here is ascending position order; both section
	 * lookups depend on that order.
	 */
	private HashMap<Integer, String> sectionLetters = new LinkedHashMap<>();
	/**
	 * Gets an entry for every named non-favorite, and for named favorites in Favorites mode, not
	 * only where the letter changes, so each such position becomes its own section.
	 */
	private HashMap<Integer, String> sectionLabels = new LinkedHashMap<>();
	private CallHistoryData.ContactFilter mode;

	public ContactsAdapter(CallHistoryData.ContactFilter mode, Context context, int resourceId, List<Contact> objects, boolean enableSort) {
		super(context, resourceId, objects);
		this.context = context;
		this.resourceId = resourceId;
		this.items = objects;
		this.mode = mode;

		// Sort
		if(enableSort)
			Collections.sort(objects);

		// Section headings
		String prevLetter = null;
		String nextLetter;
		boolean specialHeader = true;
		int pos = 0;
		for (Contact points : items) {
			if(!points.isFavorite()){
				if(points == null || points.getName() == null || points.getName().isEmpty()) {
					pos++;
					continue;
				}

				if(points.getName() != null) {
					nextLetter = points.getName().substring(0, 1);
					// Letters compare case-insensitively, so for names Ab, ac, Bd in that order
					// sectionLetters gets entries only at positions 0 and 2.
					if ((prevLetter == null) || (prevLetter.compareToIgnoreCase(nextLetter) != 0)) {
						sectionLetters.put(pos, nextLetter);
						prevLetter = nextLetter;
					}

					// Header
					nextLetter = points.getName().substring(0, 1);
					sectionLabels.put(pos, nextLetter.toUpperCase());
				}
			} else {
				if(specialHeader){
					switch (mode){
						case Favorites:
							if(points == null || points.getName() == null || points.getName().isEmpty())
								break;
							if(points.getName() != null) {
								nextLetter = points.getName().substring(0, 1);
								if ((prevLetter == null) || (prevLetter.compareToIgnoreCase(nextLetter) != 0)) {
									sectionLetters.put(pos, nextLetter);
									prevLetter = nextLetter;
								}

								// Header
								nextLetter = points.getName().substring(0, 1);
								sectionLabels.put(pos, nextLetter.toUpperCase());
							}
							break;
						// Outside Favorites mode, only the first favorite met gets the favorites
						// index text and an empty label; specialHeader then switches off, so later
						// favorites get no header.
						default:
							sectionLetters.put(pos, this.context.getResources().getString(R.string.MultipleContactsActivity_IndexFavorites));
							sectionLabels.put(pos, "");
							specialHeader = false;
							break;
					}
				}
			}
			// Non-favorites skipped by the continue above advance pos before continuing.
			pos++;
		}

		// Build section list
		sections = new String[sectionLabels.size()];
		// Values come out in position order, so sections[i] is the label stored under the i-th
		// key.
		sectionLabels.values().toArray(sections);
	}

	@Override
	public Contact getItem(int position) {
		if (this.items == null)
			return null;
		return this.items.get(position);
	}

	@Override
	public int getCount() {
		if (this.items == null)
			return 0;
		return this.items.size();
	}

	private void bindContactRow(View row, int position){
		AvatarLoader avatarLoader = AvatarLoader.getInstance();
		TextView name = (TextView) row.findViewById(R.id.TextViewContactName);
		TextView index = (TextView) row.findViewById(R.id.TextViewContactIndexLetter);
		ImageView avatar = (ImageView) row.findViewById(R.id.ImageContactAvatar);
		View line = (View) row.findViewById(R.id.ContactLine);
		ImageView favoriteIcon = (ImageView) row.findViewById(R.id.ImageFavorite);
		Bitmap bitmap = null;

		Contact point = getItem(position);
		if (point != null ) {
			name.setText(point.getName());
			// Favorites mode shows only letter headers; the other modes can also show the star
			// icon at the favorites header.
			switch (this.mode){
				case Favorites:
					avatar.setVisibility(View.VISIBLE);

					// Avatar for normal contact
					if (!point.hasCachedAvatar()) {
						// A loaded bitmap is stored on the contact, so later binds skip
						// loadBitmap; a failed load is not stored and is tried again on every
						// bind.
						bitmap = avatarLoader.loadBitmap(((Contact) point).getId());
						if(bitmap != null) {
							// Apply picture to empty avatar
							avatar.clearColorFilter();
							avatar.setImageBitmap(bitmap);
							point.setCachedAvatar(bitmap);
						} else {
							// Apply dummy to empty avatar
							avatar.setImageResource(R.drawable.ic_contact_acount_white_96dp);
							avatar.setColorFilter(ContextCompat.getColor(context, R.color.PlaceholderAvatar));
						}
					} else {
						// Apply cached avatar
						avatar.clearColorFilter();
						avatar.setImageBitmap(point.getCachedAvatar());
					}

					// Section icon
					if (this.sectionLetters.containsKey(position) && this.sectionLetters.get(position) != null) {
						// Base section
						index.setVisibility(View.VISIBLE);
						line.setVisibility(View.VISIBLE);

						index.setText(this.sectionLetters.get(position).toUpperCase());
					} else {
						// No section
						index.setVisibility(View.GONE);
						line.setVisibility(View.GONE);
					}
					break;
				default:
					// Avatar for normal contact
					if (!point.hasCachedAvatar()) {
						bitmap = avatarLoader.loadBitmap(((Contact) point).getId());
						if(bitmap != null) {
							// Apply picture to empty avatar
							avatar.clearColorFilter();
							avatar.setImageBitmap(bitmap);
							point.setCachedAvatar(bitmap);
						} else {
							// Apply dummy to empty avatar
							avatar.setImageResource(R.drawable.ic_contact_acount_white_96dp);
							avatar.setColorFilter(ContextCompat.getColor(context, R.color.PlaceholderAvatar));
						}
					} else {
						// Apply cached avatar
						avatar.clearColorFilter();
						avatar.setImageBitmap(point.getCachedAvatar());
					}
					avatar.setVisibility(View.VISIBLE);

					// Section icon
					if (this.sectionLetters.containsKey(position) && this.sectionLetters.get(position) != null) {
						// The favorites header is recognized by its text containing the favorites
						// index string from resources, which is what the constructor stored.
						if(this.sectionLetters.get(position).contains(context.getResources().getString(R.string.MultipleContactsActivity_IndexFavorites))){
							// Favorite section
							line.setVisibility(View.GONE);
							favoriteIcon.setVisibility(View.VISIBLE);
							index.setVisibility(View.GONE);
						} else {
							// Base section
							index.setVisibility(View.VISIBLE);
							line.setVisibility(View.VISIBLE);
							favoriteIcon.setVisibility(View.GONE);

							index.setText(this.sectionLetters.get(position).toUpperCase());
						}
					} else {
						// No section
						index.setVisibility(View.GONE);
						line.setVisibility(View.GONE);
						favoriteIcon.setVisibility(View.GONE);
					}
					break;
			}
		}
	}

	private void bindDialerRow(View row, int position){
		AvatarLoader avatarLoader = AvatarLoader.getInstance();
		TextView name = (TextView) row.findViewById(R.id.TextViewContactName);
		ImageView avatar = (ImageView) row.findViewById(R.id.ImageContactAvatar);
		TextView phone = (TextView) row.findViewById(R.id.TextViewPhoneNumber);
		// LastCall is looked up only for the predictive-contact layout; with other dialer layouts
		// the last-call block is skipped.
		TextView lastCall = (TextView) (resourceId == R.layout.listview_row_dialer_predictivecontact_item ? row.findViewById(R.id.LastCall) : null);
		Bitmap bitmap = null;

		Contact point = getItem(position);
		if (point != null) {
			name.setText(point.getName());

			// Text
			if(phone != null){
				// Only the first number is shown; with no numbers, the text is cleared.
				ArrayList<String> numbers = (ArrayList<String>)point.getNumberList();
				if(numbers.size() > 0)
					phone.setText(numbers.get(0));
				else
					phone.setText("");
			}

			// Avatar
			if (!point.hasCachedAvatar()) {
				bitmap = avatarLoader.loadBitmap(point.getId());
				if (bitmap != null) {
					// Apply picture to empty avatar
					avatar.clearColorFilter();
					avatar.setImageBitmap(bitmap);
					point.setCachedAvatar(bitmap);
				} else {
					// Apply dummy to empty avatar
					avatar.setImageResource(R.drawable.ic_contact_acount_white_96dp);
					avatar.setColorFilter(ContextCompat.getColor(context, R.color.PlaceholderAvatar));
				}
			} else {
				// Apply cached avatar
				avatar.clearColorFilter();
				avatar.setImageBitmap(point.getCachedAvatar());
			}
			avatar.setVisibility(View.VISIBLE);

			// Last call
			if(lastCall != null) {
				// On tablets the contact's stored last-call time text is shown; elsewhere a fixed
				// resource string is shown.
				if (point.isLastCalled()) {
					if(point.getLastCallTime() != null) {
						if (context.getResources().getBoolean(R.bool.isTablet))
							lastCall.setText(point.getLastCallTime());
						else
							lastCall.setText(context.getResources().getString(R.string.PredictiveContact_LastCall));
					}
					lastCall.setVisibility(View.VISIBLE);
				} else
					lastCall.setVisibility(View.GONE);
			}
		}
	}

	public CallHistoryData.ContactFilter getMode(){
		return this.mode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// With an empty list no row is inflated, and convertView, possibly null, is returned as it
		// came in.
		if(this.getCount() > 0) {
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(resourceId, parent, false);
			}

			// Bind data according to available layout elements
			View index = row.findViewById(R.id.TextViewContactIndexLetter);
			// The layout decides the binder: only the contact-list layout has the index-letter
			// view.
			if (index != null)
				bindContactRow(row, position);
			else
				bindDialerRow(row, position);
		}

		return row;
	}

	@Override
	public int getPositionForSection(int position) {
		// Returns the key at index position in sectionLabels order, clamped to the last key; with
		// keys 0, 2, 5, section 1 gives position 2, section 9 gives 5, and with no keys the result
		// is 0.
		int result = 0;
		int i = 0;
		for (Integer key : sectionLabels.keySet()) {
			if (i > position)
				break;
			result = key;
			i++;
		}
		return result;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the index of the last key not greater than position; with keys 0, 2, 5, position
		// 4 gives section 1 and position 1 gives section 0.
		int section = 0;
		int i = 0;
		for (Integer key : sectionLabels.keySet()) {
			if (key > position)
				break;
			section = i;
			i++;
		}
		return section;
	}

	@Override
	public Object[] getSections() {
		return this.sections;
	}
}
