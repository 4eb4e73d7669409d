/*
 * A vertical list layout manager that ignores index errors during layout. When the bottom bar
 * setting is on, it also controls the main screen's floating action button. The button is hidden
 * when the list is scrolled to its end and the last item lies under it, and it is shown again on
 * other scrolls. The RecyclerView is kept so the manager can find view holders and the hosting
 * activity.
 */
package io.nekohasekai.sagernet.ktx;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.ui.MainActivity;

public final class FixedLinearLayoutManager extends LinearLayoutManager {

    private final RecyclerView recyclerView;
    /**
     * Set once the context turns out not to be MainActivity, so all later scrolls skip the lookup.
     */
    private boolean listenerDisabled;

    public FixedLinearLayoutManager(RecyclerView recyclerView) {
        super(recyclerView.getContext());
        recyclerView.getContext();
        this.recyclerView = recyclerView;
    }

    public final RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // An IndexOutOfBoundsException during layout is dropped, so that layout pass ends without
        // crashing.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException ignored) {
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (!DataStore.INSTANCE.getShowBottomBar()) {
            return super.scrollVerticallyBy(dy, recycler, state);
        }

        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        if (this.listenerDisabled) return scrolled;

        Context context = this.recyclerView.getContext();
        MainActivity mainActivity = context instanceof MainActivity ? (MainActivity) context : null;
        if (mainActivity == null) {
            this.listenerDisabled = true;
            return scrolled;
        }

        // A positive leftover means the list could not scroll as far down as asked, so it reached
        // the bottom: dy=30 with scrolled=10 leaves 20. Upward scrolls, and downward scrolls that
        // were fully used, go to the else branch.
        if (dy - scrolled > 0) {
            RecyclerView.ViewHolder viewHolder = this.recyclerView.findViewHolderForAdapterPosition(findLastVisibleItemPosition());
            if (viewHolder == null) return scrolled;

            View lastView = viewHolder.itemView;
            Rect rect = new Rect();
            lastView.getGlobalVisibleRect(rect);

            Rect rect2 = new Rect();
            mainActivity.getBinding().fab.getGlobalVisibleRect(rect2);

            // The button is hidden only if its top-left or bottom-right corner lies inside the
            // visible area of the last item.
            if (rect.contains(rect2.left, rect2.top) || rect.contains(rect2.right, rect2.bottom)) {
                if (mainActivity.getBinding().fab.isShown()) {
                    mainActivity.getBinding().fab.setVisibility(View.INVISIBLE);
                }
            }
        } else if (!mainActivity.getBinding().fab.isShown()) {
            mainActivity.getBinding().fab.setVisibility(View.VISIBLE);
        }

        return scrolled;
    }
}
