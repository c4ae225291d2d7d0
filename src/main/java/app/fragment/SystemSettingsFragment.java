package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import app.adapter.SystemListAdapter;
import app.data.SystemsDatabase;

import www.lifetronic.it.sweethome.R;

public class SystemSettingsFragment extends Fragment {
    private RecyclerView recyclerView;

    /**
     * One shared instance per process, created on first getInstance call.
     */
    private static SystemSettingsFragment instance = null;

    public static SystemSettingsFragment getInstance() {
        if(instance == null) {
            instance = new SystemSettingsFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_system_settings, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        return rootView;
    }

    /**
     * The adapter is rebuilt on every onResume from the current contents of SystemsDatabase, so the list
     * reflects changes made while the fragment was away. recyclerView is set in onCreateView, which must
     * therefore run first.
     */
    @Override
    public void onResume() {
        super.onResume();
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        SystemListAdapter mAdapter =
                new SystemListAdapter(SystemsDatabase.getInstance().getAllSystems());
        recyclerView.setAdapter(mAdapter);
    }
}
