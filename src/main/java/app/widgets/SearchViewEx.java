/*
 * A search view that exposes its query field as the custom auto-complete type, looking the field
 * up by the search_src_text id on first request.
 */
package app.widgets;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.View;

import bratania.android.fad7.utils.ViewUtils;

import offline.radio.mexico.R;

public class SearchViewEx extends SearchView {

    private SearchViewSearchAutoCompleteEx searchTextView;

    public SearchViewEx(Context context) {
        super(context);
    }

    public SearchViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SearchViewSearchAutoCompleteEx getSearchViewSearchAutoCompleteEx() {
        // Only a match is cached. If the field is absent or of another type, null is returned and
        // the lookup repeats on the next call.
        if (searchTextView == null) {
            View v = ViewUtils.findView(this, R.id.search_src_text);
            if (v instanceof SearchViewSearchAutoCompleteEx)
                searchTextView = (SearchViewSearchAutoCompleteEx) v;
        }
        return searchTextView;
    }

}
