/*
 * Shows the add-actions screen that RegistrationFragment opens from its add button; it inflates
 * its layout and sets the title to the no-selected-actions text, and newInstance takes no
 * arguments.
 */
package se.dravavia.tesmobile.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.dravavia.tesmobile.R;

public class RegistrationAddActionsFragment extends Fragment {
    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public RegistrationAddActionsFragment() {

    }

    public static RegistrationAddActionsFragment newInstance(){
        RegistrationAddActionsFragment fragment = new RegistrationAddActionsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.registration_add_actions, container, false);
        TextView txtTitle = (TextView) rootView.findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.no_selected_actions);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


}
