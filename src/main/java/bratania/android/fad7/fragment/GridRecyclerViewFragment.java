package bratania.android.fad7.fragment;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import bratania.android.fad7.res.Integers;

/**
 * Fragment that contains a {@link RecyclerView} which is shown as a grid.
 */
public class GridRecyclerViewFragment extends RecyclerViewFragment {

    /*
     * OVERRIDDEN METHODS
     *******************************************************************************************/

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        int columnCount = getResources().getInteger(Integers.fad7_f5f48ccd__fragment__wide_recycler_view__columns);
        // One fewer column when shown as a dialog or the activity's window is floating, never fewer than 1: 3
        // becomes 2, and 1 stays 1. && binds tighter than ||.
        if (getShowsDialog() || getActivity() != null && getActivity().getWindow().isFloating())//
            columnCount = Math.max(1, columnCount - 1);

        return new GridLayoutManager(getContext(), columnCount);
    }
}
