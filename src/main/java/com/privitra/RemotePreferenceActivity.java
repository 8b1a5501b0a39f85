/*
 * Shows the remote-session settings from the remotepref XML, then removes four preferences from
 * the "other_cat" category so this screen does not offer them. Each removal looks up its
 * preference by key, and the category must exist in the XML.
 */
package com.privitra;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.privitra.serversmanager.R;

public class RemotePreferenceActivity extends PreferenceActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.remotepref);
    PreferenceScreen ps = getPreferenceScreen();
    PreferenceCategory other = (PreferenceCategory) ps.findPreference("other_cat");
    other.removePreference(findPreference("volume_pref"));
    other.removePreference(findPreference("menu_pref"));
    other.removePreference(findPreference("id_pref"));
    other.removePreference(findPreference("ac_pref"));
  }
}
