/*
 * Shows the labels of installed apps in a list and accepts an optional title. The activity creates
 * and shows the picker fragment once. In onActivityCreated() the fragment starts a background task
 * that reads each installed package's label, and onPostExecute() hands the list to the adapter.
 * The adapter's change notification makes the base fragment refresh which of list, empty message
 * or progress is visible. onDestroy() cancels the task so a late result is not delivered.
 */
package bratania.android.fad7;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bratania.android.fad7.fragment.RecyclerViewFragment;
import bratania.android.fad7.res.Ids;
import bratania.android.fad7.res.Layouts;
import bratania.android.fad7.res.Strings;
import bratania.android.fad7.utils.ViewUtils;
import bratania.android.intent.ActivityIntentBuilder;

/**
 * Package Picker.
 */
public final class PackagePickerActivity extends ActivityWithFragments {

    @SuppressWarnings("unused")
    private static final String TAG = PackagePickerActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the fragment it already holds, so a new one
        // is created only on first launch.
        if (savedInstanceState == null) {
            PackagePickerFragment pickerFragment = (PackagePickerFragment) new PackagePickerFragment().init();
            if (getIntent().hasExtra(ActivityIntentBuilder.EXTRA_TITLE)) {
                // Read untyped because the title may be a string resource id (Integer) or text; a
                // title of any other type is ignored.
                Object title = getIntent().getExtras().get(ActivityIntentBuilder.EXTRA_TITLE);
                if (title instanceof Integer) {
                    pickerFragment.setTitle((Integer) title);
                } else if (title instanceof CharSequence) {
                    pickerFragment.setTitle((CharSequence) title);
                }
            }
            pickerFragment.show(getSupportFragmentManager());
        }
    }

    public final static class PackagePickerFragment extends RecyclerViewFragment {

        @SuppressWarnings("unused")
        private static final String TAG = PackagePickerFragment.class.getName();

        private PackageAdapter adapter;
        private LoadPackagesTask loadTask;

        @Override
        protected int getLayoutResId() {
            // Overrides the base choice, so the wrap-content-height layout is used whatever
            // USE_WRAP_CONTENT_HEIGHT says.
            return Layouts.fad7_f5f48ccd__fragment__recycler_view__wrap_content_height;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The default title is applied only when none was supplied under BaseFragment.ARG_TITLE.
            // It is set before super runs.
            if (!this.getArguments().containsKey(BaseFragment.ARG_TITLE)) {
                setTitle(Strings.fad7_f5f48ccd__text__pick_an_app);
            }
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Created after super.onViewCreated() has set the layout manager. The adapter starts
            // with an empty list, so setAdapter()'s updateViewState() takes the no-items branch
            // until setNames() runs.
            adapter = new PackageAdapter();
            setAdapter(adapter);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // A new task is started each time; the reference is kept so onDestroy() can cancel it.
            loadTask = new LoadPackagesTask();
            loadTask.execute();
        }

        @Override
        public void onDestroy() {
            if (loadTask != null) {
                // With cancel(true) a running worker thread is interrupted and onPostExecute() is
                // not called, so the adapter is not touched after destroy.
                loadTask.cancel(true);
            }

            super.onDestroy();
        }

        private class LoadPackagesTask extends AsyncTask<Void, Void, List<CharSequence>> {

            /**
             * Initialised when the task is constructed in onActivityCreated(), so getContext()
             * must be attached at that point.
             */
            private final PackageManager packageManager = getContext().getPackageManager();

            @Override
            protected List<CharSequence> doInBackground(Void... params) {
                final List<CharSequence> names = new ArrayList<>();
                // Flags 0 ask for no extra package details. Packages without applicationInfo are
                // skipped, and only labels are kept, in the order returned, so two apps with the
                // same label give two equal rows.
                for (PackageInfo info : packageManager.getInstalledPackages(0))
                    if (info.applicationInfo != null)
                        names.add(info.applicationInfo.loadLabel(packageManager));
                return names;
            }

            @Override
            protected void onPostExecute(List<CharSequence> names) {
                // Runs on the main thread. setNames() notifies observers, and the base fragment
                // uses that notification to switch from progress to the list.
                adapter.setNames(names);
            }
        }

        public final class PackageAdapter extends RecyclerView.Adapter {

            /**
             * Empty until the task delivers, so getItemCount() returns 0 before loading ends.
             */
            private List<CharSequence> names = Collections.emptyList();

            public PackageAdapter() {
                setHasStableIds(true);
            }

            // Adapter callbacks, passed on to the typed methods below
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The cast assumes every holder was made by createPackageViewHolder() below.
                bindViewHolder((PackageViewHolder) holder, position);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createPackageViewHolder(parent, viewType);
            }

            public PackageViewHolder createPackageViewHolder(ViewGroup parent, int viewType) {
                return new PackageViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(Layouts.fad7_f5f48ccd__fragment__package_picker__list_item, parent, false));
            }

            public void bindViewHolder(PackageViewHolder holder, int position) {
                holder.nameView.setText(names.get(position));
            }

            void setNames(List<CharSequence> names) {
                // The list is kept by reference, not copied.
                this.names = names;
                notifyDataSetChanged();
            }

            @Override
            public int getItemCount() {
                return names.size();
            }

            public class PackageViewHolder extends RecyclerView.ViewHolder {

                public final TextView nameView;

                public PackageViewHolder(View itemView) {
                    super(itemView);
                    nameView = (TextView) ViewUtils.findView(itemView, Ids.fad7_f5f48ccd__text__name);
                }
            }

            @Override
            public long getItemId(int position) {
                // The stable id is the row index: row 3 has id 3 whatever label it shows.
                return position;
            }
        }
    }
}
