/*
 * Preference screen base that exposes the application's shared Session through ActivityWithSession
 * by casting the Application to ApplicationState; it adds no other behaviour.
 */
package se.dravavia.tesmobile.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.Session;

public class SttMobilePreferenceActivity
    extends PreferenceActivity
    implements ActivityWithSession
{
    @Override
    public Session session()
    {
        return ((ApplicationState)getApplication()).session();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
