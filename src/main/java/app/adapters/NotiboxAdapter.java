/*
 * An expandable-list adapter for notification messages, where each message is one group with
 * exactly one child. The group row shows the title, a content preview and a relative time, styled
 * by outbox status and by expanded or selected state. The child row shows the full content, an
 * absolute time and an optional action button. Each bind parses the message's JSON content again
 * and falls back to "subject" when "title" is empty. Clicking the button marks the message Opened
 * through the application's contactsHandler and broadcasts an intent carrying the url and
 * viewtype. setInflater must be called before any view is bound, because both view methods inflate
 * through that field.
 */
package app.adapters;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.log.Logger;

import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.VoipGain.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import shared.MobileVoip.MobileApplication;

public class NotiboxAdapter extends BaseExpandableListAdapter {
	
	/**
	 * The group position and the row index read back by the click listener both index this list
	 * directly.
	 */
	public  ArrayList<NotiboxMessage> messages;
	/**
	 * The constructor does not set this field; it stays null until setInflater is called.
	 */
	public LayoutInflater inflater;
	MobileApplication application;
	
	public NotiboxAdapter(MobileApplication application, int textViewResourceId, ArrayList<NotiboxMessage> messages) {
		this.messages = messages;
		this.application = application;
    }
		
	/**
	 * A seconds value is converted to milliseconds before it is passed to Date; a value already in
	 * milliseconds is used as is.
	 */
	private String formatTimestamp(long epochSeconds)
	{
		// Values below 10^12 count as seconds, e.g. 1_700_000_000 becomes 1_700_000_000_000 ms.
		Date date = new Date(epochSeconds < 1_000_000_000_000L ? epochSeconds * 1000 : epochSeconds);
		// The pattern has no year and uses the default locale and time zone, e.g. "05/03 14:07".
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM HH:mm");
		String dateFormatted = formatter.format(date);
    	Logger.debug("NOTIBOXADAPTER", "Epoch seconds: " + epochSeconds + ", formated: "+ dateFormatted);
    	return dateFormatted;
	}

	/**
	 * An empty or null string also throws NumberFormatException, so it maps to 0 like any other
	 * non-numeric viewtype.
	 */
	private int parseViewType(String viewtype) {
		try {
			return Integer.parseInt(viewtype);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private String formatRelativeTime(long epochSeconds) {
		// Normalize to milliseconds
		if (epochSeconds < 1_000_000_000_000L) {
			epochSeconds *= 1000;
		}

		long nowMillis = System.currentTimeMillis();

		// Guard against invalid time
		if (epochSeconds > nowMillis || epochSeconds <= 0) {
			return "";
		}

		long diff = nowMillis - epochSeconds;

		if (diff < 60_000) { // less than 1 minute
			return "just now";
		}

		if (diff < 60 * 60_000) { // less than 1 hour
			// Integer division truncates, e.g. a diff of 150_000 ms gives 2, so "2m ago".
			long mins = diff / (60 * 1000);
			return mins + "m ago";
		}

		if (diff < 24 * 60 * 60_000) { // less than 1 day
			// e.g. a diff of 5_400_000 ms (90 minutes) gives "1h ago".
			long hours = diff / (3600_000);
			return hours + "h ago";
		}

		// Any age from 24 up to 48 hours gives "yesterday", whatever calendar day the message came
		// from.
		if (diff < 2 * 24 * 60 * 60_000) { // less than 2 days
			return "yesterday";
		}

		// The result truncates, e.g. 3.9 days of difference shows "3d ago".
		long days = diff / (24 * 3600_000);
		return days + "d ago";
	}


	private void openAction(String viewTypeString, String url) {
		
		Logger.info("NOTIBOXADAPTER", "[" + NotiboxAdapter.class.getName() + "] " + 
				"> " + "openAction() " +
				"-> viewtype: " + viewTypeString + ", " + "url: " + url);
		
		// Receivers pick this up by the action string and read the extras under the keys "Url" and
		// "ViewType".
		Intent intent = new Intent("MobibleVoipApplication_Broadcast_Switch_to_View");
		intent.putExtra("Url", url);
		intent.putExtra("ViewType", viewTypeString);
		application.sendBroadcast(intent);
    }
	
	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Each group has a single child, so the child is the group's own message and childPosition
		// is ignored.
		return messages.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		
		NotiboxMessage msgStatus = messages.get(groupPosition);
		
        View v = convertView;
        if (v == null) {
        	// Inflating with a null root means the layout_ attributes on the layout's root are not
        	// applied.
        	v = inflater.inflate(R.layout.listview_row_notibox_item_detail, null);
        }
        
        JSONObject oMessageContent = null;
        try {
        	oMessageContent =new JSONObject(msgStatus.m_MessageContent);
        	Logger.debug("My App", "[NotiboxAdapter::getChildView]" + " > group: " + groupPosition + ", child: " + childPosition + ", content: " + oMessageContent.toString());
            
        } catch (Throwable tx) {
        	// oMessageContent is still null here because the assignment failed; the view is
        	// returned unfilled, so a recycled view keeps the previous message's texts.
        	Logger.error("My App", "Could not parse malformed JSON: \"" + oMessageContent + "\"");
            return v;
        }
        
        long msgTimestamp = msgStatus.m_MessageStatusCreatedTimestamp;
        long createdAt = msgStatus.m_OuboxModifiedTimeStamp;

        // The tag lets code holding only the view recover the message bound to it.
        v.setTag(msgStatus);

        final TextView tvTitle = v.findViewById(R.id.tvTitle);
        final TextView tvTime = v.findViewById(R.id.tvTime);
        final TextView tvContent = v.findViewById(R.id.tvContent);
        // tvRowIndex, tvViewtype and tvUrl hold values that the click listener reads back from the
        // views, not from captured locals.
        final TextView tvRowIndex = v.findViewById(R.id.tvRowIndex);
        final TextView tvViewtype = v.findViewById(R.id.tvViewtype);
        final TextView tvUrl = v.findViewById(R.id.tvUrl);
       
        final Button btAction = v.findViewById(R.id.btAction);
		TextView emptyView = v.findViewById(R.id.empty_notification_list);

		TextView tvStatusId = v.findViewById(R.id.tvStatusId);

        try {
	        String viewtype = oMessageContent.optString("viewtype");
	        String title = oMessageContent.optString("title");
	        // getString throws when "content" is missing, which jumps to the catch before any
	        // field is filled; the optString calls return an empty string instead.
	        String content = oMessageContent.getString("content");
	        String url = oMessageContent.optString("url");
	        String buttonText = oMessageContent.optString("buttontext");
  			    			
  			// A message without a title falls back to its "subject" field.
  			if(title == null || title.isEmpty())
  				title = oMessageContent.optString("subject");
  				
  			tvViewtype.setText(viewtype);
			tvTitle.setText(title);
	        tvTime.setText(formatTimestamp(msgTimestamp));

            tvContent.setText(content);
            
            tvUrl.setText(url);
            
            // Locale.US keeps the digits ASCII, so Integer.parseInt in the click listener can read
            // the index back.
            tvRowIndex.setText(String.format(Locale.US, "%d", groupPosition));

		    if(btAction != null) {
		    	
		    	btAction.setBackground(ContextCompat.getDrawable(application, R.drawable.custom_btn));

				// A non-numeric viewtype is treated as 0, so the button is hidden.
				if((viewtype != null && !viewtype.isEmpty()) && (parseViewType(viewtype) > 0 && parseViewType(viewtype) != PushNotificationViewType.Notibox.getNumericType())) {
					btAction.setVisibility(View.VISIBLE);
					btAction.setText(buttonText);
				}
				else
				{
					btAction.setVisibility(View.INVISIBLE);
				}
			    
		    	// A new listener replaces the one from any earlier bind of this recycled view.
		    	btAction.setOnClickListener(new View.OnClickListener() 
		    		{
		        	
		    			@Override
		    			public void onClick(View view) 
		    			{
		    				String viewtype = tvViewtype.getText().toString();
		    				// The index is read from the view at click time, so the click acts on
		    				// whichever message last bound this view.
		    				int rowIndex = Integer.parseInt(tvRowIndex.getText().toString());

		    				NotiboxMessage msgStatus = messages.get(rowIndex);
		    				
		    				Logger.info("NOTIBOXADAPTER", "[" + this.getClass().getName() + "] " + 
			        	        	"> " + "onClick() " +
			        	        	"-> row index: " + rowIndex + ", " +
		    						"messageStatusId: " + msgStatus.m_MessageSatusID);
		    				
		    				// The message is marked Opened before the viewtype check, so it is
		    				// marked even when no action is broadcast.
		    				application.contactsHandler.setMessageStatus(msgStatus, IUserAccount.OutboxStatus.Opened);
		    				
							if(viewtype != null && !viewtype.isEmpty())
							{
					    		String url = tvUrl.getText().toString();
					    		openAction(viewtype, url);
							}
		    			}
		    		});
		    
		    	// Both application types get the same background; any other type leaves the view's
		    	// background as it was.
		    	if (MobileApplication.instance.getApplicationType() == IConfigurationStorage.ApplicationType.YourDialer) {
					v.setBackgroundColor(ContextCompat.getColor(application, R.color.PushContentBackgroundColor));
		    	}
		    	else if (MobileApplication.instance.getApplicationType() == IConfigurationStorage.ApplicationType.MobiCalls) {
					v.setBackgroundColor(ContextCompat.getColor(application, R.color.PushContentBackgroundColor));
		    	}
		    }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
        // Exactly one child per message, the detail row built in getChildView.
        return 1;
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		return messages.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return messages.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		
        View view = convertView;
        if (view == null) 
        	view = inflater.inflate(R.layout.listview_row_notibox_item, null);

        // With an empty list the freshly inflated or recycled view comes back without binding.
        if(messages.size() == 0)
        	return view;
        
        long msgTimestamp = 0;
		NotiboxMessage msgStatus = messages.get(groupPosition);
		
        JSONObject oMessageContent = null;
        try {
        	oMessageContent =new JSONObject(msgStatus.m_MessageContent);
        	
        } catch (Throwable tx) {
        	Logger.debug("NOTIBOXADAPTER", "Could not parse malformed JSON: \"" + oMessageContent + "\"");
            return view;
        }

        view.setTag(msgStatus);

	    TextView txtTitle = view.findViewById(R.id.push_message_title);
		TextView txtShort = view.findViewById(R.id.push_message_short);
		TextView txtTime = view.findViewById(R.id.push_time);
		ImageView iconNew = view.findViewById(R.id.notification_icon);
		ImageView logo = view.findViewById(R.id.push_message_logo);
		
		// The status is parsed before the JSON fields, so the coloring below runs even when
		// reading "content" fails.
		IUserAccount.OutboxStatus outboxStatus = IUserAccount.OutboxStatus.parse(msgStatus.m_OutboxStatus);
	    	
        try {
	        String viewtype = oMessageContent.optString("viewtype");
	        String title = oMessageContent.optString("title");
	        // A missing "content" skips the title, preview and time, leaving the recycled view's
	        // old texts in place.
	        String content = oMessageContent.getString("content");
  			    			
  			if(title == null || title.isEmpty())
  				title = oMessageContent.optString("subject");
			
			txtTitle.setText(title);
			txtShort.setText(content);
			msgTimestamp = msgStatus.m_MessageStatusCreatedTimestamp;
			txtTime.setText(formatRelativeTime(msgTimestamp));

		} catch (JSONException e) {
            e.printStackTrace();
        }

		// Colors
		switch (outboxStatus) {
			// For New and Unread only the title color is set here; the preview and time keep their
			// current colors.
			case New:
			case Unread:
				iconNew.setVisibility(View.VISIBLE);
				logo.setBackground(ContextCompat.getDrawable(application, R.drawable.rounded_image_bg_blue));
				txtTitle.setTextColor(ContextCompat.getColor(application, R.color.ContentText));
				break;
			default:
				iconNew.setVisibility(View.INVISIBLE);
				logo.setBackground(ContextCompat.getDrawable(application, R.drawable.rounded_image_bg_grey));
				txtTitle.setTextColor(ContextCompat.getColor(application, R.color.ContentSubText));
				txtShort.setTextColor(ContextCompat.getColor(application, R.color.ContentSubText));
				txtTime.setTextColor(ContextCompat.getColor(application, R.color.ContentSubText));
		}

        // Expanded styling overrides the status styling: the new icon is hidden and every text is
        // greyed.
        if(isExpanded) {
			view.setBackgroundColor(ContextCompat.getColor(application, R.color.ListRowSelected));
			iconNew.setVisibility(View.INVISIBLE);
			logo.setBackground(ContextCompat.getDrawable(application, R.drawable.rounded_image_bg_grey));
			txtTitle.setTextColor(ContextCompat.getColor(application, R.color.ContentSubText));
			txtShort.setTextColor(ContextCompat.getColor(application, R.color.ContentSubText));
			txtTime.setTextColor(ContextCompat.getColor(application, R.color.ContentSubText));
		}
		else if(msgStatus.m_bSelected || view.isSelected()) {
			view.setBackgroundColor(ContextCompat.getColor(application, R.color.ListRowSelected));
		}
		else {
			view.setBackgroundColor(ContextCompat.getColor(application, R.color.ListRowBackground));
		}

		return view;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they are not stable across changes to the list.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// The child row is not selectable; its interaction goes through the action button's
		// listener.
		return false;
	}


}
