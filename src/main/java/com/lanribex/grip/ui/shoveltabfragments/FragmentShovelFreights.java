/*
 * Shows the freights in a pull-to-refresh list with a search box, and sends row taps and refresh
 * requests to the hosting ActivityShovelTabs. The host pushes data in through setFreights and
 * freightFinished. setupFreightList then builds a new FreightAdapter over mAllFreights, sorts the
 * list and re-applies the current search text. This happens on every resume and every setFreights
 * call. A data-set observer keeps the "no freights" label in step with what the adapter holds, and
 * each label update also stops the refresh spinner. The full list and the search text are kept in
 * the saved-state bundle under "allFreights" and "searchFilter".
 */
package com.lanribex.grip.ui.shoveltabfragments;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanribex.grip.R;
import com.lanribex.grip.adapters.FreightAdapter;
import com.lanribex.grip.models.Freight;
import com.lanribex.grip.ui.ActivityShovelTabs;
import com.lanribex.lib.layout.view.SearchView;
import com.lanribex.lib.layout.widget.RegularTextView;

import java.util.ArrayList;
import java.util.Collections;

public class FragmentShovelFreights extends Fragment implements FreightAdapter.onShowFreightOnMapClickedListener {
    private SwipeRefreshLayout mSrlFreights;
    private SearchView searchView;
    private RegularTextView mTvNoFreights;
    private ListView mLvFreights;
    private FreightAdapter mFreightAdapter;
    /**
     * Full unfiltered freight list, sorted in place before it is handed to the adapter; null until
     * onViewCreated or setFreights provides one.
     */
    private ArrayList<Freight> mAllFreights;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shovel_freights, null);

        initLayout(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the search filter and freights from the saved state, if there is one
        if (savedInstanceState != null) {
            searchView.setText(savedInstanceState.getString("searchFilter"));
            // A restored bundle wins over any list already set, while the else branch only creates
            // an empty list when none exists, so freights pushed in by setFreights before the view
            // was created are kept.
            mAllFreights = savedInstanceState.getParcelableArrayList("allFreights");
        } else if (mAllFreights == null) {
            mAllFreights = new ArrayList<>();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume, so data restored in onViewCreated or set while
        // the fragment was paused gets shown.
        setupFreightList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("searchFilter", searchView.getText());
        outState.putParcelableArrayList("allFreights", mAllFreights);
    }

    private void initLayout(View view) {
        searchView = view.findViewById(R.id.shovel_freights_searchview);
        searchView.setSearchInputChangedListener(new SearchView.SearchInputChangedListener() {
            @Override
            public void onSearchInputChanged(CharSequence s) {
                filterList(s);
            }
        });

        mLvFreights = view.findViewById(R.id.shovel_freights_lvfreights);
        mLvFreights.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                FragmentActivity _fragActivity = getActivity();
                if (_fragActivity != null && _fragActivity instanceof ActivityShovelTabs) {
                    final ActivityShovelTabs _activity = (ActivityShovelTabs) _fragActivity;
                    // The tapped row is looked up through the adapter, so the position is matched
                    // against what the ListView displays, not against mAllFreights.
                    _activity.finishFreightPressed((Freight) mLvFreights.getAdapter().getItem(position));
                }
            }
        });

        mTvNoFreights = view.findViewById(R.id.shovel_freights_tvnofreights);
        mTvNoFreights.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The label stays hidden until an adapter exists and updateNoFreightsLabel decides from
        // its count.
        mTvNoFreights.setVisibility(View.GONE);

        mSrlFreights = view.findViewById(R.id.shovel_freights_srlfreights);
        mSrlFreights.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays on until setupFreightList, updateNoFreightsLabel or
                // stopRefreshIndicator turns it off, normally once the host delivers new data.
                mSrlFreights.setRefreshing(true);
                FragmentActivity _fragActivity = getActivity();
                if (_fragActivity != null && _fragActivity instanceof ActivityShovelTabs) {
                    final ActivityShovelTabs _activity = (ActivityShovelTabs) _fragActivity;
                    _activity.startDownloadFreightsTask(false);
                }
            }
        });
    }

    private void setupFreightList() {
        Context _context = getContext();
        // Bails out when there is no data yet or the fragment is detached and has no context.
        if (mAllFreights == null || _context == null) {
            return;
        }

        mFreightAdapter = new FreightAdapter(_context, R.layout.row_template, mAllFreights, this);
        // Filtering changes the adapter's contents after this method returns, so the label is also
        // updated from the observer.
        mFreightAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                updateNoFreightsLabel();
            }
        });

        mLvFreights.setAdapter(mFreightAdapter);
        updateNoFreightsLabel();
        // Sorting and re-applying the search text after the adapter is attached keeps the active
        // filter across rebuilds.
        filterAndSortFreights();

        mSrlFreights.setRefreshing(false);
    }

    private void filterList(CharSequence s) {
        if (mFreightAdapter != null) {
            // Filter.filter works asynchronously, so the visible rows and the empty label change
            // later, through the observer.
            mFreightAdapter.getFilter().filter(s);
        }
    }

    public void filterAndSortFreights() {
        if (mAllFreights != null && mFreightAdapter != null && searchView != null) {
            // Freight's natural ordering decides the order.
            Collections.sort(mAllFreights);
            mFreightAdapter.replaceDataAndFilter(mAllFreights, searchView.getText());
        }
        // Runs even when the guard fails, so the spinner is always stopped.
        updateNoFreightsLabel();
    }

    public void updateNoFreightsLabel() {
        if (mFreightAdapter != null) {
            // For example, a search matching nothing gives a count of 0 and shows the label, even
            // though mAllFreights is not empty.
            if (mFreightAdapter.getCount() == 0) {
                mTvNoFreights.setVisibility(View.VISIBLE);
            } else {
                mTvNoFreights.setVisibility(View.GONE);
            }
        }

        if (mSrlFreights != null) {
            mSrlFreights.setRefreshing(false);
        }
    }

    public void setFreights(ArrayList<Freight> freights) {
        // The adapter is replaced completely rather than updated.
        mAllFreights = freights;
        setupFreightList();
    }

    public void freightFinished(Freight freight) {
        mAllFreights.remove(freight);
        // Removed from both the backing list and the adapter, so neither the next
        // filterAndSortFreights nor the saved state brings the freight back.
        mFreightAdapter.remove(freight);
    }

    public void stopRefreshIndicator() {
        if (mSrlFreights != null) {
            mSrlFreights.setRefreshing(false);
        }
    }

    // <editor-fold desc="Implementations of FreightAdapter.onShowFreightOnMapClickedListener">
    @Override
    public void onShowFreightOnMapClicked(Freight freight) {
        ActivityShovelTabs parent = (ActivityShovelTabs) getActivity();
        parent.openMapFragment(freight.getLatitude(), freight.getLongitude());
    }
    // </editor-fold>
}
