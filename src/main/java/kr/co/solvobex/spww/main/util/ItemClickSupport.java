/*
 * Makes RecyclerView rows clickable without adapter code. The constructor registers an attach
 * listener that gives each row the shared onClickListener as it attaches and removes it as it
 * detaches. A click looks up the row's adapter position and passes it to the listener set with
 * setOnItemClickListener.
 */
package kr.co.solvobex.spww.main.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gives a RecyclerView row clicks: every attached row reports its adapter position.
 */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                // NO_POSITION comes back for a row whose item was removed or changed before the
                // next layout, so clicks on such rows are dropped.
                int position = recyclerView.getChildViewHolder(v).getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClicked(recyclerView, position, v);
                }
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(onClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                // Detached rows lose the listener, so recycled views don't carry it while off the
                // list.
                view.setOnClickListener(null);
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        return new ItemClickSupport(recyclerView);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
