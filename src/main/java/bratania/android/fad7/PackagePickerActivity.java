package bratania.android.fad7;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bratania.android.fad7.fragment.RecyclerViewFragment;
import bratania.android.fad7.res.Ids;
import bratania.android.fad7.res.Layouts;
import bratania.android.fad7.res.Strings;
import bratania.android.fad7.util.ViewUtils;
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

        // Only on a fresh start; when there is saved state, no new fragment is created or shown
        // here.
        if (savedInstanceState == null) {
            PackagePickerFragment pickerFragment = (PackagePickerFragment) new PackagePickerFragment().init();
            if (getIntent().hasExtra(ActivityIntentBuilder.EXTRA_TITLE)) {
                Object title = getIntent().getExtras().get(ActivityIntentBuilder.EXTRA_TITLE);
                // The title extra may be an Integer, which goes to the int overload of setTitle(),
                // or a CharSequence. Any other type is ignored and the fragment's default title
                // stays.
                if (title instanceof Integer) {
                    pickerFragment.setTitle((Integer) title);
                } else if (title instanceof CharSequence) {
                    pickerFragment.setTitle((CharSequence) title);
                }
            }
            pickerFragment.show(f());
        }
    }

    public final static class PackagePickerFragment extends RecyclerViewFragment {

        @SuppressWarnings("unused")
        private static final String TAG = PackagePickerFragment.class.getName();

        private PackageAdapter adapter;
        private LoadPackagesTask loadTask;

        @Override
        protected int getLayoutResId() {
            // Always uses the wrap-content layout; because this overrides the base method,
            // USE_WRAP_CONTENT_HEIGHT is not consulted.
            return Layouts.fad7_f5f48ccd__fragment__recycler_view__wrap_content_height;
        }

        @Override
        public void a(Bundle savedInstanceState) {
            // The default title is applied only when none was supplied under BaseFragment.TITLE.
            // It is set before super runs.
            if (!this.m().containsKey(BaseFragment.TITLE)) {
                setTitle(Strings.fad7_f5f48ccd__text__pick_an_app);
            }
            super.a(savedInstanceState);
        }

        @Override
        public void a(View view, Bundle savedInstanceState) {
            super.a(view, savedInstanceState);

            // Must come after super: setAdapter() dereferences the recycler view, which exists
            // only once the view has been created.
            adapter = new PackageAdapter();
            setAdapter(adapter);
        }

        @Override
        public void d(Bundle savedInstanceState) {
            super.d(savedInstanceState);

            // A new task is started each time; the reference is kept so F() can cancel it.
            loadTask = new LoadPackagesTask();
            loadTask.execute();
        }

        @Override
        public void F() {
            if (loadTask != null) {
                // cancel(true) allows the background thread to be interrupted.
                loadTask.cancel(true);
            }

            super.F();
        }

        private class LoadPackagesTask extends AsyncTask<Void, Void, Void> {

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }

        public final class PackageAdapter extends RecyclerView.Adapter {

            public PackageAdapter() {
                // Stable IDs must be enabled before any observer is registered, which is why this
                // is done in the constructor.
                setHasStableIds(true);
            }

            // Adapter callbacks, passed on to the typed methods below
            @Override
            public void a(RecyclerView.ViewHolder holder, int position) {
                // The cast assumes every holder was made by createViewHolder() below.
                bindViewHolder((PackageViewHolder) holder, position);
            }

            @Override
            public RecyclerView.ViewHolder b(ViewGroup parent, int viewType) {
                return createViewHolder(parent, viewType);
            }

            public PackageViewHolder createViewHolder(ViewGroup parent, int viewType) {
                // attachToRoot is false: the parent only supplies layout params, and RecyclerView
                // attaches the view itself.
                return new PackageViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(Layouts.fad7_f5f48ccd__fragment__package_picker__list_item, parent, false));
            }

            public void bindViewHolder(PackageViewHolder holder, int position) {

            }

            @Override
            public int a() {
                return 0;
            }

            public class PackageViewHolder extends RecyclerView.ViewHolder {

                public final TextView nameView;

                public PackageViewHolder(View itemView) {
                    super(itemView);
                    nameView = (TextView) ViewUtils.findView(itemView, Ids.fad7_f5f48ccd__text__name);
                }
            }

            @Override
            public long a(int position) {
                return 0;
            }
        }
    }
}
