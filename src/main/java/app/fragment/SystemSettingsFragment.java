package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.l.a.d_2;

import app.adapter.SystemListAdapter;
import app.data.SystemsDatabase;

import www.lifetronic.it.sweethome.R;

public class SystemSettingsFragment extends d_2 {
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
    public View d0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_system_settings, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        return rootView;
    }

    /**
     * The adapter is rebuilt on every t0 from the current contents of SystemsDatabase, so the list
     * reflects changes made while the fragment was away. recyclerView is set in d0, which must
     * therefore run first.
     */
    @Override
    public void t0() {
        super.t0();
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(q());
        recyclerView.setLayoutManager(layoutManager);
        SystemListAdapter mAdapter =
                new SystemListAdapter(SystemsDatabase.getInstance().getAllSystems());
        recyclerView.setAdapter(mAdapter);
    }
}
