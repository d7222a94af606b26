/*
 * Renders a RecyclerView of Board posts, where a null entry in the list stands for a loading row
 * that shows a progress bar instead of a post. getItemViewType checks each position to choose
 * between the two view types, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder hands the holder to populateItemRows or showLoadingView. The adapter keeps the
 * caller's list itself rather than a copy, so entries the owner adds or removes, including the
 * null placeholder, appear once the adapter is notified.
 */
package kr.co.solvobex.spww.main.view;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.ParseException;
import java.util.List;
import java.util.Locale;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.model.Board;
import kr.co.solvobex.spww.main.util.DateUtil;

public class BoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int NOTICE_BACKGROUND_COLOR = Color.parseColor("#f2faf8");
    private static final int NORMAL_BACKGROUND_COLOR = Color.parseColor("#fdfdfd");
    private static final int NOTICE_TITLE_COLOR = Color.parseColor("#3e5c89");
    private static final int NORMAL_TITLE_COLOR = Color.parseColor("#555555");
    private static final int COMMENT_COLOR = Color.parseColor("#000000");
    private static final int ANSWER_COLOR = Color.parseColor("#1faa7c");


    private List<Board> boardList;
    /**
     * View-type ids returned by getItemViewType and matched in onCreateViewHolder; the two values
     * must stay distinct.
     */
    private final int VIEW_TYPE_ITEM = 0, VIEW_TYPE_LOADING = 1;

    public BoardAdapter(List<Board> boardList) {
        this.boardList = boardList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Any view type other than VIEW_TYPE_ITEM gets the loading layout.
        if (viewType == VIEW_TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_board_item, null, false);
            return new ItemViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_board_load_item, parent, false);
            return new LoadingViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatching on the holder's class keeps binding tied to the holder that was actually
        // created for this row.
        if (holder instanceof ItemViewHolder) {
            populateItemRows((ItemViewHolder) holder, position);
        } else if (holder instanceof LoadingViewHolder) {
            showLoadingView((LoadingViewHolder) holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so getItemViewType is never reached for it.
        return boardList == null ? 0 : boardList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks the loading row: for a list of [post, post, null], the types come out
        // as 0, 0, 1.
        return boardList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }


    private class ItemViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout background;
        TextView titleText;
        TextView contentsText;
        TextView writerText;
        TextView timeText;
        TextView commentText;
        ImageView commentIcon;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            this.background = itemView.findViewById(R.id.background);
            this.titleText = itemView.findViewById(R.id.title_text);
            this.contentsText = itemView.findViewById(R.id.contents_text);
            this.writerText = itemView.findViewById(R.id.writer_text);
            this.timeText = itemView.findViewById(R.id.time_text);
            this.commentText = itemView.findViewById(R.id.comment_text);
            this.commentIcon = itemView.findViewById(R.id.comment_icon);
        }
    }


    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Every branch below sets colours, icon, text and size, because RecyclerView reuses holders;
     * skipping one would leave a recycled row showing values from its previous post.
     */
    private void populateItemRows(ItemViewHolder viewHolder, int position) {
        Board board = boardList.get(position);

        // The type match ignores case, so "notice" and "NOTICE" both get the notice colours.
        if (board.type.equalsIgnoreCase("NOTICE")) {
            viewHolder.background.setBackgroundColor(NOTICE_BACKGROUND_COLOR);
            viewHolder.titleText.setTextColor(NOTICE_TITLE_COLOR);
        } else {
            viewHolder.background.setBackgroundColor(NORMAL_BACKGROUND_COLOR);
            viewHolder.titleText.setTextColor(NORMAL_TITLE_COLOR);
        }

        viewHolder.titleText.setText(board.title);
        viewHolder.contentsText.setText(board.content);
        viewHolder.writerText.setText(board.userNickName);

        // If calculateTime cannot parse createdAt, the error is logged and the raw createdAt
        // string is shown instead.
        try {
            viewHolder.timeText.setText(DateUtil.calculateTime(board.createdAt));
        } catch (ParseException e) {
            Log.e("boardAdapter", e.getMessage());
            viewHolder.timeText.setText(board.createdAt);
        }


        // Question posts show an answer status instead of a comment count: a null answer shows the
        // waiting icon and label, anything else shows the complete icon in the answer colour, both
        // at 11dip.
        if (board.type.equalsIgnoreCase("QUESTION")) {
            if (board.answer == null) {
                viewHolder.commentIcon.setImageResource(R.drawable.ic_comment_wait);
                viewHolder.commentText.setText("대기중");
                viewHolder.commentText.setTextColor(COMMENT_COLOR);
                viewHolder.commentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11); //사이즈는 단위를 붙여서 설정해야함
            } else {
                viewHolder.commentIcon.setImageResource(R.drawable.ic_comment_complete);
                viewHolder.commentText.setText("완료");
                viewHolder.commentText.setTextColor(ANSWER_COLOR);
                viewHolder.commentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11); //사이즈는 단위를 붙여서 설정해야함
            }
        } else {
            viewHolder.commentIcon.setImageResource(R.drawable.ic_board_comment);
            // Other post types show commentsCount as a plain decimal at 15dip, larger than the
            // status labels.
            viewHolder.commentText.setText(String.format(Locale.KOREAN, "%d", board.commentsCount));
            viewHolder.commentText.setTextColor(COMMENT_COLOR);
            viewHolder.commentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15); //사이즈는 단위를 붙여서 설정해야함
        }
    }

    /**
     * There is nothing to bind here; the loading layout's progress bar shows as it was inflated.
     */
    private void showLoadingView(LoadingViewHolder viewHolder, int position) {
        //ProgressBar would be displayed
    }
}
