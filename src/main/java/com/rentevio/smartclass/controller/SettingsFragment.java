/*
 * Builds the administrator settings screen, picking its preference layout by whether the current
 * connection reports an Android platform. The disconnect and connection entries get click handlers
 * only for an admin and are disabled otherwise. While resumed, the fragment listens for client
 * connect and disconnect events and retitles the connection entry with the server name or a
 * connect prompt. Both click actions end by closing the settings dialog hosted by MainActivity.
 */
package com.rentevio.smartclass.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rentevio.ik.compat.IConnection;
import com.rentevio.ik.compat.OnClientStateListener;
import com.rentevio.ik.compat.YK;

public class SettingsFragment extends PreferenceFragment implements OnClientStateListener {

    private Preference connectionPreference;

    /**
     * Returns false when there is no connection, so a missing connection falls back to the generic
     * admin preferences.
     */
    private boolean isAndroidServer() {
        IConnection connection = YK.getConnection();
        return connection != null && connection.isAndroidPlatform();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isAndroidServer()) {
            addPreferencesFromResource(R.xml.controller__pref_admin_android);
        } else {
            addPreferencesFromResource(R.xml.controller__pref_admin);
        }

        // Either XML resource may lack this entry, so each lookup is null-checked before use.
        Preference disconnectPreference = findPreference("disconnect");
        if (disconnectPreference != null) {
            if (YK.isAdmin()) {
                // Disconnects the current user and closes the dialog, passing
                // CloseDisplayWhileDisconnect as the flag that decides whether MainActivity is
                // finished too. The click is reported as handled even when there is no connection.
                disconnectPreference.setOnPreferenceClickListener(preference -> {
                    IConnection connection = YK.getConnection();
                    if (connection != null) {
                        connection.disconnectFromUser();
                        dismiss(YKController.CloseDisplayWhileDisconnect);
                    }
                    return true;
                });
            } else {
                disconnectPreference.setEnabled(false);
            }
        }

        // Kept in a field so updateViews can change its title later.
        connectionPreference = findPreference("connection");
        if (connectionPreference != null) {
            if (YK.isAdmin()) {
                connectionPreference.setOnPreferenceClickListener(preference -> {
                    showServerFinder(preference.getContext());
                    return true;
                });
            } else {
                connectionPreference.setEnabled(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // Removes the default padding of the preference list.
            ListView list = view.findViewById(android.R.id.list);
            list.setPadding(0, 0, 0, 0);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IConnection connection = YK.getConnection();
        if (connection != null) {
            // Registered here and removed in onPause, so title updates only arrive while the
            // fragment is in the foreground.
            connection.addOnClientStateListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        IConnection connection = YK.getConnection();
        if (connection != null) {
            connection.removeOnClientStateListener(this);
        }
    }

    @Override
    public void onClientConnected(IConnection connection) {
        updateViews();
    }

    @Override
    public void onClientDisconnected(IConnection connection) {
        updateViews();
    }

    private void updateViews() {
        // The title falls back to the connect prompt when there is no connection or it is not
        // connected; otherwise it shows the server name.
        if (connectionPreference != null) {
            IConnection connection = YK.getConnection();
            if (connection == null || !connection.isConnected()) {
                connectionPreference.setTitle(R.string.controller__connect);
            } else {
                connectionPreference.setTitle(connection.getServerName());
            }
        }
    }

    private void showServerFinder(Context context) {
        // Assumes the preference's context is an Activity; the dialog is then closed without
        // finishing MainActivity.
        DefaultFragment.showServerFinder((Activity) context, 2);
        dismiss(false);
    }

    private void dismiss(boolean finishMainActivity) {
        Activity activity = getActivity();
        // Does nothing when the fragment is detached or hosted by another activity.
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).dismissSettingsDialog();
            if (finishMainActivity) {
                activity.finish();
            }
        }
    }
}
