package se.dravavia.tesmobile.lockonly;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.lock.LockCommandCallback;
import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.core.MainActivity;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.storage.LockInfoStorage;
import se.dravavia.tesmobile.storage.PersonInfoStorage;

/**
 * Fragment will have the following widget :
 * - button for add new lock
 * - Listview of card
 * - consumer name fields
 *
 */

public class UpdateRemoveLockFragment extends Fragment
{
    private RelativeLayout mAddLockLayout;
    /**
     * Layout of consumer name.
     */
    RelativeLayout mLayout;

    /**
     * Listview of cards with information about the lock desctipion and type etc.
     */
    private ListView mListView;

    /**
     * TextView which will list the consumer name.
     */
    TextView mConsumerName;

    /**
     * Serviceconsumer
     */
    ServiceConsumer mActiveConsumer;

    /**
     * Adapter for the list of locks.
     */
    LockArrayAdapter mAdapter;

    /**
     * TES Session
     */
    private Session mSession;

    /**
     * HoldView class which will have the
     * widgets used in listview
     */
    public static class ViewHolderName
    {
        /**
         * TextView which will contain the lock description.
         */
        public TextView lockDescription;

        /**
         * TextView which will contain the lock type.
         */
        public TextView lockType;

        /**
         * Update the lock.
         */
        public Button updateButton;

        /**
         * Button to Remove the lock.
         */
        public Button removeButton;

        /**
         * TextView if there is a ongoing txn
         * for this lock
         */
        public TextView notificationText;
    }

    /**
     * Fragmentfactory to send arguments
     * @param consumer Serviceconsumer
     */

    public static UpdateRemoveLockFragment newInstance(final ServiceConsumer consumer) {

        final UpdateRemoveLockFragment fragment = new UpdateRemoveLockFragment();
        Bundle args = new Bundle();
        // The key "serviceconsumer" is the one onCreateView reads back and the one
        // callAddLockFragment writes when it reuses AddLockFragment.
        args.putSerializable("serviceconsumer", consumer);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session is taken once here, while the fragment is attached. The update button and
        // the uninstall path use it later.
        mSession = ((ApplicationState) getActivity().getApplication()).session();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {



        final View rootView = inflater.inflate(R.layout.uppgradelocklayout, container, false);



        mLayout = (RelativeLayout)rootView.findViewById(R.id.nameinfo);
        mConsumerName = (TextView)rootView.findViewById(R.id.nameview);
        mListView = (ListView)rootView.findViewById(R.id.numberoflocklist);

        mAddLockLayout = (RelativeLayout)rootView.findViewById(R.id.addnewlocklayout);

        //Layout to add a new lock.
        mAddLockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Add mode opens with the name dialog and without the update dialog.
                callAddLockFragment(false, true);
            }
        });




        //RelativeLayout to open the consumer info.
        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {


                 getActivity().getSupportFragmentManager().beginTransaction()
                                                     .replace(R.id.content_frame, ConsumerInfoFragment.newInstance(mActiveConsumer))
                                                     .addToBackStack(null)
                                                     .commit();

            }
        });

        // The consumer comes from the arguments, so it is restored along with the fragment.
        mActiveConsumer = (ServiceConsumer)getArguments().getSerializable("serviceconsumer");
        // ArrayAdapter keeps this same Vector as its backing list, so adapter removals also shrink
        // the consumer's lockInfos.
        mAdapter = new LockArrayAdapter(getActivity(), R.layout.lock_list_item, mActiveConsumer.lockInfos);
        mListView.setAdapter(mAdapter);
        if (mActiveConsumer != null) {
            mConsumerName.setText(mActiveConsumer.getName());
        }
        return rootView;
    }


    /***
     * Open AddLockFragment.
     * @param launcUpdateDialog Bool, if open in upgrade mode, showupgrade dialog
     * @param launchNameDialog Bool, if open in add mode, show enter pin dialog
     */
    private void callAddLockFragment(final boolean launcUpdateDialog, final boolean launchNameDialog) {

        // Using the class name as both tag and back-stack name means at most one AddLockFragment
        // is looked up and reused.
        final String fragmentTag = AddLockFragment.class.getName();

        final AddLockFragment fragmentAdmin =
                (AddLockFragment) getActivity()
                        .getSupportFragmentManager()
                        .findFragmentByTag(fragmentTag);

        if (fragmentAdmin == null) {

            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame,
                            AddLockFragment.newInstance(mActiveConsumer, launchNameDialog, launcUpdateDialog), fragmentTag)
                    .addToBackStack(fragmentTag)
                    .commit();
        } else {
            // The existing bundle is rewritten in place, so the reused instance reads the new
            // consumer and dialog flags when its view is created again.
            final Bundle args = fragmentAdmin.getArguments();
            args.putSerializable("serviceconsumer", mActiveConsumer);
            args.putBoolean("showupgradeDialog", launcUpdateDialog);
            args.putBoolean("namedialog", launchNameDialog);

            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragmentAdmin, fragmentTag).addToBackStack(fragmentTag).commit();
        }

    }

    /**
     * Private Class that handles the listview for card info.
     *
     */
    private class LockArrayAdapter extends ArrayAdapter<LockInfo>
    {
        private Vector<LockInfo> items;
        private LayoutInflater vi;
        /**
         * There is one holder field for the whole adapter, and each getView call overwrites it.
         * The click listeners capture lockInfo, not the holder.
         */
        ViewHolderName holderName;


        /**
         * Contructor
         * @param context Context
         * @param textViewResourceId The resource ID for a layout file containing a TextView to use when
         *                            instantiating views.
         * @param items items to diplay.
         */
        public LockArrayAdapter(final Context context, final int textViewResourceId, final Vector<LockInfo> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            final View v;
            final LockInfo lockInfo = items.get(position);

            if (convertView == null) {

                // A new row is tagged with its holder so later recycled calls skip the
                // findViewById lookups.
                v = vi.inflate(R.layout.lock_list_item, null);

                holderName = new ViewHolderName();

                holderName.lockDescription = (TextView)v.findViewById(R.id.lockdescription);
                holderName.lockType = (TextView)v.findViewById(R.id.lockType);
                holderName.removeButton = (Button)v.findViewById(R.id.removelock);
                holderName.updateButton = (Button)v.findViewById(R.id.uppdatelock);
                holderName.notificationText = (TextView) v.findViewById(R.id.locknotifcationtext);

                v.setTag(holderName);

            }
            else {
                v = convertView;
                holderName = (ViewHolderName) v.getTag();

            }

            // A null entry skips binding, so a recycled row keeps its previous texts, background
            // and listeners.
            if (lockInfo != null)
            {
                //lock description
                if (TextUtils.isEmpty(lockInfo.description)) {
                    // The description is hidden rather than left blank, and it is made visible
                    // again on recycled rows.
                    holderName.lockDescription.setVisibility(View.GONE);
                } else {
                    holderName.lockDescription.setText(lockInfo.description);
                    holderName.lockDescription.setVisibility(View.VISIBLE);
                }


                //Lock type.
                if (TextUtils.isEmpty(lockInfo.deviceName)) {
                    holderName.lockType.setText(getString(R.string.value_not_available));
                } else {
                    holderName.lockType.setText(lockInfo.deviceName);
                }

                //If there is an ongoing txn for the card/lock then change background and display message.
                if (lockInfo.onGoingInstallation == 1)
                {
                    v.setBackground(getResources().getDrawable(R.drawable.round_edges_notification));
                    holderName.notificationText.setVisibility(View.VISIBLE);
                }
                else
                {
                    v.setBackground(getResources().getDrawable(R.drawable.rounded_edges));
                    holderName.notificationText.setVisibility(View.GONE);

                }


                //Button to upgrade lock
                holderName.updateButton.setOnClickListener(new View.OnClickListener()
                {
                        @Override
                        public void onClick(final View v) {
                            // Listeners are set again on every bind, so a recycled row's buttons
                            // act on the lock it now shows. The active lock must be on the session
                            // before AddLockFragment opens in update mode.
                            mSession.setActiveLock(new Lock(lockInfo));
                            callAddLockFragment(true, false);

                        }
                    });

                //Button to remove lock
                holderName.removeButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v) {
                            // removeLock acts on the lock stored by the most recent remove tap.
                            mLockInfoToRemove = lockInfo;
                            ((MainActivity)getActivity()).dialogShow(182);
                        }
                    });


            }

            return v;
        }

    }

    /**
     * Lock info to remove.
     */
    private LockInfo mLockInfoToRemove;

    /**
     * Uninstall of lock.
     * @param lockInfo LockInfo
     * @param consumer Serviceconsumer
     */
    private void unInstallLockFromTes( final LockInfo lockInfo, final ServiceConsumer consumer) {

        // The uninstall request is only issued here. Local deletion runs only once the server
        // reports success; on failure the lock stays stored and listed.
        final Lock lock = new Lock(lockInfo);
        lock.unInstallLockInTes(consumer, mSession, new LockCommandCallback() {
            @Override
            public void onSuccess(final Lock clockInSessionLock) {
                if (getActivity() == null) {
                    return;
                }
                // The answer comes on the server link's thread; the views change on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }

                        //Delete lock from the database.
                        final LockInfoStorage lis = new LockInfoStorage(getActivity());
                        // Rows are deleted by lock address, so every stored row with that address goes.
                        lis.deleteLock(lock.getLockInfo().address);

                        //If the Main lock was removed from TES (device type 2 is not a main lock)
                        if (lock.getLockInfo().deviceType != LockInfo.LOCK_TYPE_GATE)
                        {
                            // Writing 0 clears the consumer's main-lock reference.
                            final PersonInfoStorage infoStorage = new PersonInfoStorage(getActivity());
                            infoStorage.updateMainLock(consumer.personKeyId, 0);
                        }

                        //remove the lock from view.
                        mAdapter.remove(lockInfo);

                        //If the last lock was removed launch Add Lock UI.
                        if (mAdapter.isEmpty())
                        {
                            // Both pops are queued before the add-lock transaction, so they run first and the add
                            // screen replaces what sat two entries down.
                            getActivity().getSupportFragmentManager().popBackStack();
                            getActivity().getSupportFragmentManager().popBackStack();

                            // With no locks left, the add screen opens without the name or update dialog.
                            callAddLockFragment(false, false);
                        }
                        else
                        {
                            //Display the lists of Locks/reprog.
                            mAdapter.notifyDataSetChanged();

                            if (!mActiveConsumer.lockInfos.isEmpty())
                            mActiveConsumer.lockInfos.remove(lock);
                        }
                    }
                });
            }

            @Override
            public void onFailure(final Lock clockInSessionLock, final int errorCode) {
            }
        });
    }

    /**
     * Remove lock.
     */
    public void removeLock()
    {
        // Without a prior remove tap, nothing is uninstalled.
        if (mLockInfoToRemove != null) {
            unInstallLockFromTes(mLockInfoToRemove, mActiveConsumer);
        }
    }
}
