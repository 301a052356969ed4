/*
 * Shows a registration screen for one ServiceConsumer, passed in through newInstance as a
 * serializable argument under MainActivity.CONSUMER_NAME and read back in onCreateView. The
 * consumer's name is displayed; tapping the name area opens ConsumerInfoFragment and the add
 * button opens RegistrationAddActionsFragment. Both replace the activity's content frame and are
 * added to the back stack, so back returns to this screen.
 */
package se.dravavia.tesmobile.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.lockonly.ConsumerInfoFragment;

public class RegistrationFragment extends Fragment {
    private ServiceConsumer mConsumer;

    public RegistrationFragment() {

    }

    /**
     * onCreateView reads the consumer from the arguments, so an instance made with the bare
     * constructor has nothing to read.
     */
    public static RegistrationFragment newInstance(ServiceConsumer consumer){
        RegistrationFragment fragment = new RegistrationFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(MainActivity.CONSUMER_NAME, consumer);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.registration, container, false);
        // Read from the arguments bundle, which the framework keeps when it recreates the
        // fragment, so the consumer is restored with it.
        mConsumer = (ServiceConsumer)getArguments().getSerializable(MainActivity.CONSUMER_NAME);
        RelativeLayout consumerNameLayout = (RelativeLayout) rootView.findViewById(R.id.nameinfo);

        consumerNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConsumerInfo();
            }
        });

        Button btnAdd = (Button) rootView.findViewById(R.id.add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddActions();
            }
        });

        TextView consumerName = (TextView) rootView.findViewById(R.id.nameview);
        consumerName.setText(mConsumer.getName());

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void showConsumerInfo(){
        // Added with a null back-stack name, so back pops this entry, while the name lookup in
        // MainActivityUi.replaceFragment never matches it.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, ConsumerInfoFragment.newInstance(mConsumer))
                .addToBackStack(null)
                .commit();
    }

    private void showAddActions(){
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, RegistrationAddActionsFragment.newInstance())
                .addToBackStack(null)
                .commit();
    }

}
