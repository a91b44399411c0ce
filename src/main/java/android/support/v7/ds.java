package android.support.v7;

import android.view.View;
import android.widget.SearchView;

import com.pelvarel.app.R;

/**
 * Sets up the search box (R.id.search_view) inside a container view and passes its events on to
 * the screen's listeners.
 */
public class ds {

    /** Gets the search box's focus changes. */
    public interface a {
        void a(SearchView searchView, View view, boolean hasFocus);
    }

    /** Gets the search box's submits and text changes; true means handled. */
    public interface b {
        boolean a(SearchView searchView, String query);

        boolean b(SearchView searchView, String newText);
    }

    private final SearchView searchView;

    public ds(View container) {
        this.searchView = (SearchView) container.findViewById(R.id.search_view);
    }

    /** Whether the box starts as an icon (false: open for typing). */
    public void a(boolean iconified) {
        this.searchView.setIconifiedByDefault(iconified);
    }

    /** Whether a submit button is shown next to the box. */
    public void b(boolean submitButton) {
        this.searchView.setSubmitButtonEnabled(submitButton);
    }

    /** Whether suggestions can be copied into the box for refining. */
    public void c(boolean queryRefinement) {
        this.searchView.setQueryRefinementEnabled(queryRefinement);
    }

    public void a(String hint) {
        this.searchView.setQueryHint(hint);
    }

    /** Puts the text into the box without submitting it. */
    public void b(String query) {
        this.searchView.setQuery(query, false);
    }

    public void a(final b listener) {
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return listener.a(ds.this.searchView, query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return listener.b(ds.this.searchView, newText);
            }
        });
    }

    public void a(final a listener) {
        this.searchView.setOnQueryTextFocusChangeListener((view, hasFocus) -> listener.a(ds.this.searchView, view, hasFocus));
    }

    /** The search box. */
    public SearchView a() {
        return this.searchView;
    }
}
