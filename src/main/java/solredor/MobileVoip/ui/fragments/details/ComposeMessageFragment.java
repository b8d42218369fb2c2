package solredor.MobileVoip.ui.fragments.details;

import GarleLin.UserAccount.IUserAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.comm.control.CallModel;
import app.comm.control.SmsStorage;
import app.log.Logger;

import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import solredor.VoipGain.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.ErrorCode;
import shared.MobileVoip.SmsRef;

/**
 * Detail of the Messages tab: write an SMS to the numbers in the recipient field and send it
 * through the call model. The messages already exchanged with those numbers are listed above the
 * text.
 */
public class ComposeMessageFragment extends BaseFragment {

    private ContactsTextView recipientView;
    private ListView messagesListView;
    private EditText messageText;

    public ComposeMessageFragment() {
        // Tells the base fragment that this detail belongs to the Message tab.
        m_eTabFragmentType = TabFragmentType.Message;
    }

    public static int getLayoutIds() {
        return R.layout.detail_fragment_compose_message;
    }

    /**
     * Text typed after the last token becomes a token too, so a typed number is a recipient.
     */
    private ArrayList<CallModel.Recipient> getRecipients() {
        recipientView.performCompletion();
        // A copy, so later edits of the field do not change the list being sent to.
        return new ArrayList<CallModel.Recipient>(recipientView.getObjects());
    }

    private void updateMessages() {
        // Broadcasts and the posted update can come when there is no app or no list view; nothing
        // is shown then.
        if (getApp() == null || messagesListView == null) {
            return;
        }

        ArrayList<SmsRef> refs = new ArrayList<SmsRef>();
        // Tokens as they stand: unlike sending, text still being typed is not turned into a
        // recipient here.
        for (CallModel.Recipient recipient : recipientView.getObjects()) {
            refs.add(new SmsRef(recipient.number));
        }

        ArrayList<SmsStorage.SmsMessage> messages = getApp().contactsHandler.getSmsHistory(null, refs);
        // A null history shows as an empty list.
        messagesListView.setAdapter(new MessageAdapter(getActivity(), messages != null ? messages : new ArrayList<SmsStorage.SmsMessage>()));
    }

    /**
     * Sends the text to every recipient while logged on; the text stays in the box unless the
     * engine took it, so a send held back by the caller ID warning can be repeated.
     */
    private void sendMessage() {
        String text = messageText.getText().toString();
        ArrayList<CallModel.Recipient> recipients = getRecipients();

        // Empty text or no recipients does nothing, and what was typed stays.
        if (text.isEmpty() || recipients.isEmpty()) {
            return;
        }

        // While not logged on, only the login popup appears; the text waits for a later send.
        if (getApp().userAccountHandler.getCurrentUserState() != IUserAccount.UserState.LoggedOn) {
            showLoginPopup();
            return;
        }

        Logger.debug("COMPOSE", "[" + ComposeMessageFragment.class.getName() + "] sendMessage() -> recipients: " + recipients.size());
        ErrorCode result = getApp().callEventsHandler.sendSms2(recipients, text, getBaseActivity());
        if (result == ErrorCode.eNoError) {
            messageText.setText("");
        }

        // Refreshed whatever the result, so a failed or held back send still shows the current
        // history.
        updateMessages();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The hosting activity must take detail changes; attaching to any other host fails at
        // once.
        if (context instanceof OnDetailChangeListener) {
            m_onDetailChangeListener = (OnDetailChangeListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + ComposeMessageFragment.class.getName() + ".OnDetailChangeListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to the activity; onDestroy checks
        // for null.
        m_onDetailChangeListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("VIEW", "Creating ComposeMessage Fragment");

        View view = inflater.inflate(getLayoutIds(), container, false);

        recipientView = view.findViewById(R.id.compose_recipient);
        messagesListView = view.findViewById(R.id.ListViewMessages);
        messageText = view.findViewById(R.id.compose_message_text);

        // A conversation, a contact or the dialer hands over the number, and the name when known.
        Bundle args = getArguments();
        String number = args != null ? args.getString("number") : null;
        if (number != null && !number.isEmpty()) {
            String name = args.getString("name");
            // Without a name, the number doubles as the token's display text.
            recipientView.addObject(new CallModel.Recipient(name != null && !name.isEmpty() ? name : number, number, null));
        }

        Button sendButton = view.findViewById(R.id.compose_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sent on every resume, so the host may hear true several times before the single false
        // from onDestroy.
        m_onDetailChangeListener.onDetailChanged(true, this);

        // The recipient token is added on the next pass of the view's message queue.
        recipientView.post(new Runnable() {
            @Override
            public void run() {
                updateMessages();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Pairs with the true notification sent in onResume, so the conversation list returns.
        if (m_onDetailChangeListener != null) {
            m_onDetailChangeListener.onDetailChanged(false, this);
        }
        super.onDestroy();
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        // Keeps the base fragment's subscriptions.
        super.registerBroadcastReceivers(subscription);

        // Stored, sent and failed messages show up as the storage reports them.
        subscription.subscribe("solredor.MobileVoip.BroadCastId.SMS_LOADED", new BroadcastEvents.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                updateMessages();
            }
        });

        // The user chose to send without a caller ID: the held back text goes out now.
        subscription.subscribe("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID", new BroadcastEvents.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                sendMessage();
            }
        });
    }

    private class MessageAdapter extends ArrayAdapter<SmsStorage.SmsMessage> {

        MessageAdapter(Context context, List<SmsStorage.SmsMessage> messages) {
            super(context, R.layout.listview_row_history_messages, messages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused; every text field is set again, so nothing is left from an earlier
            // message.
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.listview_row_history_messages, parent, false);
            }

            SmsStorage.SmsMessage message = getItem(position);
            // Incoming messages are headed by their sender; the own ones are not.
            String header = message.direction == SmsStorage.SmsMessage.Direction.incoming ? message.ref.getBnr() : "";

            ((TextView) v.findViewById(R.id.history_sms_row_textview_contact)).setText(header);
            ((TextView) v.findViewById(R.id.history_sms_row_textview_preview)).setText(message.text);
            ((TextView) v.findViewById(R.id.history_sms_row_textview_date)).setText(
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(message.date));
            return v;
        }
    }
}
