/*
 * Renders comments in a RecyclerView with a single row layout, colouring each row by who wrote it
 * and letting the signed-in user delete their own comments. The background colour and delete
 * button depend on comment.isAdmin and on comparing comment.userId with User.getInstance().id.
 * Pressing delete sends an asynchronous request through ApiManager's comment service. The adapter
 * does not remove the row itself; it only reports success or failure to the optional
 * CommentChangeListener.
 */
package kr.co.solvobex.spww.main.view;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.api.ApiException;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.model.Comment;
import kr.co.solvobex.spww.common.model.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int NORMAL_COMMENT_BACKGROUND_COLOR = Color.parseColor("#f5f8f8");
    private static final int MY_COMMENT_BACKGROUND_COLOR = Color.parseColor("#e0faf2");
    private static final int ADMIN_COMMENT_BACKGROUND_COLOR = Color.parseColor("#fffcf0");


    private List<Comment> commentList;
    /**
     * May be null; each callback checks it before use.
     */
    CommentChangeListener commentChangeListener;

    public CommentAdapter(List<Comment> commentList) {
        this.commentList = commentList;
    }

    /**
     * The delete callbacks read this field when the response arrives, so whichever listener is set
     * at that moment gets the result.
     */
    public void setCommentChangeListener(CommentChangeListener commentChangeListener) {
        this.commentChangeListener = commentChangeListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_comment_item, null, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // There is only one view type, so every holder is an ItemViewHolder and the cast always
        // holds.
        populateItemRows((ItemViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return commentList == null ? 0 : commentList.size();
    }


    private class ItemViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout background;
        TextView deleteButton;
        TextView authorText;
        TextView commentText;
        TextView dateText;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            this.background = itemView.findViewById(R.id.background);
            this.deleteButton = itemView.findViewById(R.id.delete_button);
            this.authorText = itemView.findViewById(R.id.author_text);
            this.commentText = itemView.findViewById(R.id.comment_text);
            this.dateText = itemView.findViewById(R.id.date_text);
        }
    }

    /**
     * Each branch sets the background, the delete button's visibility and its click listener,
     * because holders are reused; otherwise a recycled own-comment row could keep a live delete
     * button for someone else's comment.
     */
    private void populateItemRows(ItemViewHolder viewHolder, int position) {
        Comment comment = commentList.get(position);

        // 색상 처리
        if (comment.isAdmin == 0) { // 운영자 댓글이 아닌 경우
            if (User.getInstance().id == comment.userId) { // 내가 작성한 댓글인 경우
                // 배경 색상
                viewHolder.background.setBackgroundColor(MY_COMMENT_BACKGROUND_COLOR);

                // 삭제 버튼
                viewHolder.deleteButton.setVisibility(View.VISIBLE);

                // The lambda captures this bind's comment. Rebinding replaces the listener, so a
                // click always deletes the comment the row currently shows.
                viewHolder.deleteButton.setOnClickListener(view -> {
                    ApiManager.getCommentService().deleteComment(comment.id)
                            .enqueue(new Callback<Void>() {
                                @Override
                                public void onResponse(Call<Void> call, Response<Void> response) {
                                    // A non-success HTTP status is wrapped in an ApiException
                                    // carrying the server's error message and passed to onFailure,
                                    // so the listener sees one failure path for both network and
                                    // server errors.
                                    if (response.isSuccessful()) {
                                        if (commentChangeListener != null) {
                                            commentChangeListener.onSuccess();
                                        }
                                    } else {
                                        onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
                                    }
                                }

                                @Override
                                public void onFailure(Call<Void> call, Throwable t) {
                                    // A cancelled call reports nothing to the listener.
                                    if (call.isCanceled()) {
                                        return;
                                    }

                                    if (commentChangeListener != null) {
                                        commentChangeListener.onFailure(t);
                                    }
                                }
                            });
                });
            } else {
                viewHolder.background.setBackgroundColor(NORMAL_COMMENT_BACKGROUND_COLOR);
                viewHolder.deleteButton.setVisibility(View.GONE);
                viewHolder.deleteButton.setOnClickListener(null);
            }
        } else {
            // Any isAdmin value other than 0 gets the admin colour and no delete button, even when
            // the signed-in user wrote it.
            viewHolder.background.setBackgroundColor(ADMIN_COMMENT_BACKGROUND_COLOR);
            viewHolder.deleteButton.setVisibility(View.GONE);
            viewHolder.deleteButton.setOnClickListener(null);
        }

        viewHolder.authorText.setText(comment.userNickName);
        viewHolder.commentText.setText(comment.content);
        // createdAt is shown as the raw string, unlike BoardAdapter, which converts it through
        // DateUtil.calculateTime.
        viewHolder.dateText.setText(comment.createdAt);
    }


    /**
     * Receives the outcome of a delete started from a row's delete button.
     */
    public interface CommentChangeListener {
        void onSuccess();

        void onFailure(Throwable t);
    }
}
