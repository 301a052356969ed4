/*
 * Registers an NFC tag against the consumer of the session's active visit. A tech-discovered
 * intent, read on each resume, stores the tag address and enables the register button. Pressing
 * that button shows a progress dialog, arms a 20 second timeout message on a handler and sends the
 * registration; a successful registration triggers a second request for updated person info.
 * Whichever comes first, the final callback or the timeout, dismisses the progress dialog and
 * shows a result dialog. When the screen is not visible, results are written through
 * RfidMessageStatus instead.
 */
package se.dravavia.tesmobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.storage.RfidMessageStatus;
import se.dravavia.tesmobile.tag.Nfc;
import se.dravavia.tesmobile.visit.Visit;

public class TagRegistrationActivity extends SttMobileActivity {
    
    /**
     * Dialog ids used with showDialog and onCreateDialog.
     */
    private static final int REGISTER_SUCCESS_DIALOG= 2;
    private static final int REGISTER_FAILED_DIALOG= 1;
    private static final int REGISTER_RFID_DIALOG= 3;
    private static final int REGISTER_TIMED_OUT_DIALOG = 4;
    /**
     * Handler message code for the timeout; it shares the value 4 with REGISTER_TIMED_OUT_DIALOG,
     * but message codes and dialog ids are never compared with each other.
     */
    private static final int REGISTER_TIME_OUT = 4;
    /**
     * Milliseconds before the timeout message fires: 20 seconds.
     */
    private static final int TIMEOUT= 20000;
    private Button registerButton;
    private Button cancelButton;
    private TextView registerText;
    private TextView tagIdtext;
    private TextView foundAt;
    private TextView userText;
    /**
     * Address of the last tag found by resolveIntent; it stays null until a tag is read, and the
     * register button stays disabled until then.
     */
    private String mRfidAddress;
    private Visit mActiveVist;
    /**
     * True between onResume and onPause; the callbacks use it to choose between a dialog and a
     * stored status message.
     */
    private boolean isVisible;
    /**
     * Built once in onCreateDialog and reused by later showDialog calls; the callbacks and the
     * timeout dismiss it.
     */
    ProgressDialog mRegisterRfidDialog;
    /**
     * Created while the activity is constructed on the main thread, so its messages are handled on
     * that thread.
     */
    private final MyHandler mHandler = new MyHandler( this );

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.register_tag );
        registerButton = (Button)findViewById(R.id.register);
        cancelButton = (Button)findViewById(R.id.cancelreg);
        registerText = (TextView)findViewById(R.id.registeridtext);
        tagIdtext = (TextView)findViewById(R.id.idtextview);
        foundAt = (TextView)findViewById(R.id.tagidat);
        userText = (TextView)findViewById(R.id.usertext);
        // Stays disabled until resolveIntent finds a tag, so mRfidAddress is set before any send.
        registerButton.setEnabled( false );
        mActiveVist = session().getActiveVisit();
        cancelButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                finish();
            }
        } );

        registerButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                showDialog( REGISTER_RFID_DIALOG );
                // The timeout is armed before the request starts and is removed only by a failure
                // or by the person-info step finishing, so the registration and the lookup
                // together must complete within 20 seconds.
                Message msg = mHandler.obtainMessage(REGISTER_TIME_OUT);
                mHandler.sendMessageDelayed(msg, TIMEOUT);
                session().sendRegistrationRFID( new Session.RegisterRFIDCallback()
                {
                    @Override
                    public void onSuccess(ServiceConsumer consumer) {
                        // The progress dialog stays up here; getPersonInfo's callbacks close it.
                        getPersonInfo();
                    }

                    @Override
                    public void onFailure()
                    {
                        mHandler.removeMessages(REGISTER_TIME_OUT);
                        // The callback may arrive off the main thread, so the dialog work is
                        // posted to it with runOnUiThread.
                        runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                if(mRegisterRfidDialog != null){
                                    mRegisterRfidDialog.dismiss();
                                }
                                // While the activity is paused a dialog cannot be seen, so the
                                // failure text with the consumer's name is saved as a status
                                // message instead.
                                if(isVisible){
                                    showDialog( REGISTER_FAILED_DIALOG );
                                } else{
                                    // To alert the error message if the phone is asleep
								    	RfidMessageStatus.WriteStatusMessage(getString(R.string.register_rfid_failed_for)+ " " + 
								    			mActiveVist.consumer.getName() + ".");	
                                }
                            }
                        });
                    }
                }, mRfidAddress, mActiveVist.consumer.personKeyId );

            }
        } );
    }
    /**
     * Fetches the consumer record after a successful registration, passing the person key before
     * the tag address, and ends the flow started by the register button.
     */
    public void getPersonInfo(){
        session().getPersonInfo( new Session.RegisterRFIDCallback()
        {
            @Override
            public void onSuccess(ServiceConsumer consumer) {
                mHandler.removeMessages(REGISTER_TIME_OUT);
                // The refreshed consumer replaces the visit's old one and is stored back on the
                // session, so other screens read the updated record.
                mActiveVist.consumer = consumer;
                session().setActiveVisit( mActiveVist );
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        if(mRegisterRfidDialog != null){
                            mRegisterRfidDialog.dismiss();
                        }
                        if(isVisible){
                            showDialog( REGISTER_SUCCESS_DIALOG );
                        } else{
                            // To alert the success message if the phone is asleep
				            RfidMessageStatus.WriteStatusMessage(getString(R.string.register_rfid_success_for)+ " " + 
				            		mActiveVist.consumer.getName() + ".");	
                        }
                    }
                });
            }

            @Override
            public void onFailure()
            {
                mHandler.removeMessages(REGISTER_TIME_OUT);
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        if(mRegisterRfidDialog != null){
                            mRegisterRfidDialog.dismiss();
                        }
                        if(isVisible){
                        showDialog( REGISTER_FAILED_DIALOG );
                        } else{
					    	// To alert the error message if the phone is asleep
					    	RfidMessageStatus.WriteStatusMessage(getString(R.string.register_rfid_failed_for)+ " " + 
					    			mActiveVist.consumer.getName() + ".");						    	
					    }
                    }
                });
            }
        }, mActiveVist.consumer.personKeyId, mRfidAddress );

    }

    /**
     * Keeping the newest intent lets the following onResume pass it to resolveIntent, since
     * onResume runs after onNewIntent.
     */
    @Override
    public void onNewIntent( Intent intent )
    {
        setIntent( intent );
    }

    @Override
    public void onPause()
    {
        super.onPause();
        isVisible = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        isVisible = true;
        // The current intent is read on every resume, so a tag intent is processed again each time
        // the screen returns.
        resolveIntent( getIntent() );
    }

    void resolveIntent( Intent intent )
    {

        if ( intent == null )
        {
            return;
        }

        String action = intent.getAction();

        // Only tech-discovered NFC intents are handled; an empty address leaves the previous tag
        // and button state untouched.
        if ( NfcAdapter.ACTION_TECH_DISCOVERED.equals( action ) )
        {
            String rfidAddress = Nfc.getRfidAddress( intent );
            if ( !TextUtils.isEmpty( rfidAddress ) )
            {
                mRfidAddress = rfidAddress;
                registerButton.setEnabled( true );
                registerText.setText( R.string.found_rfid_tag );
                foundAt.setVisibility( View.VISIBLE );
                tagIdtext.setText( rfidAddress );
                tagIdtext.setVisibility(View.VISIBLE);
                userText.setText(mActiveVist.consumer.getName());
                userText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called once per id, the first time showDialog uses it; the dialog is then kept and reshown
     * by later calls.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;  
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch(id) {
            case REGISTER_RFID_DIALOG:   
                mRegisterRfidDialog = new ProgressDialog(this);
                mRegisterRfidDialog.setTitle(getText(R.string.register_rfid_label));
                mRegisterRfidDialog.setMessage(getText(R.string.please_wait));
                mRegisterRfidDialog.setCanceledOnTouchOutside(false);
                mRegisterRfidDialog.setCancelable(false);
                dialog =  mRegisterRfidDialog;
                
                break;
                
            case REGISTER_FAILED_DIALOG:
                builder.setTitle(getText(R.string.warning))                  
                       .setIcon(android.R.drawable.ic_dialog_alert)                  
                       .setMessage(getText(R.string.register_rfid_failed))
                       .setCancelable(true)
                       .setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener()
			           {
			               // The handler is empty, so the button press just closes the failure
			               // dialog and the register button stays enabled for another try with the
			               // same tag.
			               @Override
			               public void onClick( DialogInterface dialog, int id )
			               {
			               }
			           });
                dialog = builder.create();
                break;
                
            case REGISTER_SUCCESS_DIALOG:
                builder.setMessage(getText(R.string.register_rfid_done))
                       .setCancelable(true)
                       .setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener()
			           {
			               @Override
			               public void onClick( DialogInterface dialog, int id )
			               {
			                // Success ends the screen once the user acknowledges it.
			                finish();
			               }
			           });
                dialog = builder.create();
                break;
            case REGISTER_TIMED_OUT_DIALOG:
                builder.setTitle(getText(R.string.warning))                  
                       .setIcon(android.R.drawable.ic_dialog_alert)                  
                       .setMessage(getText(R.string.register_rfid_timedout))
                       .setCancelable(true)
                       .setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener()
			           {
			               @Override
			               public void onClick( DialogInterface dialog, int id )
			               {
			               }
			           });
                dialog = builder.create();
                break;
            default:
                // Ids outside the four constants yield null.
                dialog = null;
        }
        return dialog;
    }

    /**
     * Holds the activity weakly so the pending 20 second message does not keep a finished activity
     * in memory; if the activity has been collected, the message is ignored.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<TagRegistrationActivity> mActivity; 

        public MyHandler(TagRegistrationActivity activity) { 
            mActivity = new WeakReference<TagRegistrationActivity>(activity); 
        }

        @Override
        public void handleMessage(Message msg) {
            TagRegistrationActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    // Reached only if no callback removed the message first. The request itself is
                    // not cancelled, so a late callback can still show its own result afterwards.
                    // Any exception from dismissing or showing is caught and dropped.
                    case REGISTER_TIME_OUT:
                        try {
                        if (activity.mRegisterRfidDialog != null) {
                            activity.mRegisterRfidDialog.dismiss();
                        }
                        activity.showDialog(REGISTER_TIMED_OUT_DIALOG);
                        } catch (Exception e) {

                        }
                        break;
                default:
                super.handleMessage(msg);
            }
        }
    }
    }
}
