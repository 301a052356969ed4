/*
 * Base fragment for alarm screens that fetches the shared Session in onCreate, so subclasses can
 * use mSession afterwards.
 */
package se.dravavia.tesmobile.alarm;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.Session;

public class AlarmBaseFragment extends Fragment {
    protected Session mSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSession = ((ApplicationState)getActivity().getApplication()).session();
    }
}
