package music.hitsblender.ui.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Method;

import music.hitsblender.R;
import music.hitsblender.settings.SimultaneousDownloadsCellPreference;
import music.hitsblender.settings.TracksStorePeriodPreference;

/**
 * Shows R.xml.preferences the way the framework's PreferenceFragment does, inside a support
 * Fragment. The preferences need a real PreferenceManager to open their dialogs and to persist.
 * Its constructor and inflateFromResource are hidden; setPreferences and dispatchActivityDestroy
 * are package-private and are reached by reflection.
 */
public class SettingsFragment extends Fragment {

    private static final int FIRST_REQUEST_CODE = 100;
    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        mPreferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
        mPreferenceScreen = mPreferenceManager.inflateFromResource(getActivity(), R.xml.preferences, null);
        // bind resolves each android:dependency through the manager's screen.
        callPreferenceManager("setPreferences", new Class<?>[]{PreferenceScreen.class}, mPreferenceScreen);

        // These two disable themselves at construction from the stored flags. Their
        // android:dependency does the same and also follows later changes, so it alone decides.
        mPreferenceScreen.findPreference(SimultaneousDownloadsCellPreference.KEY).setEnabled(true);
        mPreferenceScreen.findPreference(TracksStorePeriodPreference.KEY).setEnabled(true);

        mPreferenceScreen.bind(listView);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.settings);
        setHasOptionsMenu(true);

        return listView;
    }

    @Override
    public void onDestroyView() {
        // Dismisses any open preference dialog, which would otherwise outlive the view.
        callPreferenceManager("dispatchActivityDestroy", new Class<?>[0]);
        mPreferenceManager = null;
        mPreferenceScreen = null;
        super.onDestroyView();
    }

    private void callPreferenceManager(String name, Class<?>[] parameterTypes, Object... args) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            method.invoke(mPreferenceManager, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Search is removed from the menu while this screen is shown.
        menu.removeItem(R.id.search);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
