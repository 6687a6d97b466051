/*
 * Exposes the review tab's expandable list to tests in other packages by reusing the
 * package-private tab helper to select pager page 1.
 */
package com.cytevo.component.fileChooser;

import android.widget.ExpandableListView;

import com.cytevo.soundtest.R;

/** Opens the chooser's review tab for tests in other packages. */
public final class ReviewTabFragmentAccess {
    private ReviewTabFragmentAccess() {
    }

    public static ExpandableListView list(FileChooserActivity chooser) {
        return OpenFileTabTest.tab(chooser, 1, ReviewTabFragment.class).getView().findViewById(R.id.reviewListView);
    }
}
