/*
 * Displays one board article, either a talk post with its comments or a question with its answer,
 * and lets the author edit or delete their own talk posts. onCreate reads the article id, board
 * type and article type from the intent, then chooses which sections are visible. It fetches the
 * article from the matching talk or question endpoint. Both fetches feed setArticle, which fills
 * the text views and wires the comment list, the comment input, and the edit and delete buttons.
 * Server error responses are wrapped in ApiException and routed into onFailure, so
 * showErrorMessage can show the server's text. An ArticleNeedUpdate event reloads the article, and
 * so does a comment change.
 */
package kr.co.solvobex.spww.main.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.api.ApiException;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.model.Article;
import kr.co.solvobex.spww.common.model.User;
import kr.co.solvobex.spww.common.util.Events;
import kr.co.solvobex.spww.common.view.BellDialog;
import kr.co.solvobex.spww.main.util.BoardEditMode;
import kr.co.solvobex.spww.main.util.BoardType;
import kr.co.solvobex.spww.main.view.CommentAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BoardDetailActivity extends BaseActivity {

	private int articleId;
	private String articleType;
	/**
	 * Read from the key_board_type extra; it picks the fetch endpoint and, together with
	 * articleType, which sections are shown.
	 */
	BoardType boardType;

	private RecyclerView commentRecyclerView;
	private ConstraintLayout commentHeaderContainer,
			commentContainer, answerWaitContainer, answerCompleteContainer;

	@Override protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_board_detail);

		Intent intent = getIntent();
		// Defaults to 0 when the extra is absent, which the check below treats as an article that
		// cannot be opened.
		articleId = intent.getIntExtra("article_id", 0);

		boardType = (BoardType) intent.getSerializableExtra("key_board_type");
		articleType = intent.getStringExtra("article_type");

		// onCreate does not return after this dialog; the rest of the setup below still runs.
		if (articleId == 0) {
			showErrorDialog("열람할 수 없습니다", true);
		}

		TextView navTitleText = findViewById(R.id.nav_title_text);
		commentRecyclerView = findViewById(R.id.comment_recycler_view);
		commentHeaderContainer = findViewById(R.id.comment_header_container);
		commentContainer = findViewById(R.id.comment_container);
		answerWaitContainer = findViewById(R.id.answer_wait_container);
		answerCompleteContainer = findViewById(R.id.answer_complete_container);

		/**
		 - 알림(NOTICE): 게시글Talk, 게시글Question 모두
		 - 게시글(Talk): 게시글Talk
		 - Q&A(Question): 게시글 Question
		 */
		if (articleType.equals("NOTICE")) {
			// A notice keeps the comment section and hides both answer panels whatever its board
			// type; the board type then only picks the endpoint and the title.
			commentRecyclerView.setVisibility(View.VISIBLE);
			commentHeaderContainer.setVisibility(View.VISIBLE);
			commentContainer.setVisibility(View.VISIBLE);
			answerWaitContainer.setVisibility(View.GONE);
			answerCompleteContainer.setVisibility(View.GONE);
			if (boardType == BoardType.TALK) {
				getTalkDetail();
				navTitleText.setText(BoardType.TALK.title);
			} else if (boardType == BoardType.QUESTION) {
				getQuestionDetail();
				navTitleText.setText(BoardType.QUESTION.title);
			}
		} else {
			// For other article types, talk shows comments without answer panels, while question
			// hides the comment section and leaves the answer panels for setArticle to set once
			// the answer is known.
			if (boardType == BoardType.TALK) {
				getTalkDetail();
				commentRecyclerView.setVisibility(View.VISIBLE);
				commentHeaderContainer.setVisibility(View.VISIBLE);
				commentContainer.setVisibility(View.VISIBLE);
				answerWaitContainer.setVisibility(View.GONE);
				answerCompleteContainer.setVisibility(View.GONE);
				navTitleText.setText(BoardType.TALK.title);
			} else if (boardType == BoardType.QUESTION) {
				getQuestionDetail();
				commentRecyclerView.setVisibility(View.GONE);
				commentHeaderContainer.setVisibility(View.GONE);
				commentContainer.setVisibility(View.GONE);
				navTitleText.setText(BoardType.QUESTION.title);
			}
		}

		findViewById(R.id.nav_back_button).setOnClickListener((v) -> finish());
	}
	
	/**
	 * An ApiException carries the server's own message, built in the callbacks below; any other
	 * throwable, such as a connection failure, gets a generic network text.
	 */
	final void showErrorMessage(Throwable t) {
		String message;
		if (t instanceof ApiException) {
			message = t.getMessage();
		} else {
			message = "네트워크 오류가 발생했습니다.";
		}

		showErrorDialog(message, false);
	}

	final void getTalkDetail() {
		ApiManager.getBoardService().getTalk(articleId).enqueue(new Callback<Article>() {
			@Override public void onResponse(@NonNull Call<Article> call, @NonNull Response<Article> response) {
				if (response.isSuccessful()) {
					if (response.body() != null) {
						setArticle(response.body());
					}
				} else {
					// Passing a new ApiException into onFailure sends HTTP errors and transport
					// errors down one display path; a successful response with a null body is
					// skipped without any message.
					onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
				}
			}

			@Override public void onFailure(@NonNull Call<Article> call, @NonNull Throwable t) {
				// A cancelled call shows no dialog.
				if (call.isCanceled()) {
					return;
				}

				showErrorMessage(t);
			}
		});
	}

	private void getQuestionDetail() {
		ApiManager.getBoardService().getQuestion(articleId).enqueue(new Callback<Article>() {
			@Override public void onResponse(@NonNull Call<Article> call, @NonNull Response<Article> response) {
				if (response.isSuccessful()) {
					if (response.body() != null) {
						setArticle(response.body());
					}
				} else {
					onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
				}
			}

			@Override public void onFailure(@NonNull Call<Article> call, @NonNull Throwable t) {
				if (call.isCanceled()) {
					return;
				}

				showErrorMessage(t);
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(Events.ArticleNeedUpdate event) {
		// Any type other than TALK is treated as a question and reloads through the question
		// endpoint, always with the articleId taken from the intent.
		if (event.type == BoardType.TALK) {
			getTalkDetail();
		} else { // Question
			getQuestionDetail();
		}
	}

	private void setArticle(Article article) {
		// Only questions that are not notices get an answer panel; every other combination,
		// including notices on the question board, gets the comment section.
		if (boardType == BoardType.QUESTION && !articleType.equals("NOTICE")) {
			// No answer yet shows the waiting panel; otherwise the completed panel is filled with
			// the answer's date and content.
			if (article.answer == null) {
				answerWaitContainer.setVisibility(View.VISIBLE);
				answerCompleteContainer.setVisibility(View.GONE);
			} else {
				answerWaitContainer.setVisibility(View.GONE);
				answerCompleteContainer.setVisibility(View.VISIBLE);

				((TextView) findViewById(R.id.date_text)).setText(article.answer.createdAt);
				((TextView) findViewById(R.id.answer_content)).setText(article.answer.content);
			}
		} else {
			// The count shown comes from the article's commentsCount field, not from the size of
			// the comments list.
			TextView commentCountText = findViewById(R.id.comment_count_text);
			commentCountText.setText(
					String.format(Locale.KOREAN, "%d", article.commentsCount));

			DividerItemDecoration decoration = new DividerItemDecoration(this, new LinearLayoutManager(this).getOrientation());

			Drawable dr = getResources().getDrawable(R.drawable.divider_cccccc);
			decoration.setDrawable(dr);
			// Added on the first load only; later reloads keep that one divider.
			if (commentRecyclerView.getItemDecorationCount() == 0) {
				commentRecyclerView.addItemDecoration(decoration);
			}

			// A new adapter is built on every load, so the list always shows the comments from the
			// latest fetch.
			CommentAdapter adapter = new CommentAdapter(article.comments);
			commentRecyclerView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			// Any comment change reloads through the talk endpoint, whatever the board type.
			adapter.setCommentChangeListener(new CommentAdapter.CommentChangeListener() {
				@Override
				public void onSuccess() {
					getTalkDetail();
				}

				@Override
				public void onFailure(Throwable t) {
					showErrorMessage(t);
				}
			});

			EditText commentText = findViewById(R.id.comment_text);
			// Set again on every load; setOnClickListener replaces the earlier handler, so only
			// one save action is active at a time.
			findViewById(R.id.comment_save_button).setOnClickListener((v) -> {
				// add comment
				hideActiveKeyboard();
				String newComment = commentText.getText().toString();
				// Empty input sends nothing, but text made only of spaces is not empty and is
				// sent.
				if (!TextUtils.isEmpty(newComment)) {
					ApiManager.getCommentService().addComment(articleId, newComment).enqueue(new Callback<Void>() {
						@Override public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
							if (response.isSuccessful()) {
								// Only the talk board reloads the article and clears the input
								// after a save.
								if (boardType == BoardType.TALK) {
									getTalkDetail();
									commentText.setText("");
								}
							} else {
								onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
							}
						}

						@Override public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
							if (call.isCanceled()) {
								return;
							}

							showErrorMessage(t);
						}
					});
				}
			});
		}

		((TextView) findViewById(R.id.article_title_text)).setText(article.title);
		((TextView) findViewById(R.id.article_write_date_text)).setText(article.createdAt);
		((TextView) findViewById(R.id.article_author_text)).setText(article.userNickName);

		// Edit and delete appear only when the signed-in user's id equals the article's userId on
		// the talk board; the container is hidden otherwise, and this matters because setArticle
		// runs again on every reload.
		if (User.getInstance().id == article.userId
				&& boardType == BoardType.TALK) {
			// 작성자 본인 글일 경우 보여주는 수정, 삭제 버튼
			findViewById(R.id.edit_container).setVisibility(View.VISIBLE);
			findViewById(R.id.edit_button).setOnClickListener((v) ->
					openBoardEditActivity(boardType, article));
			findViewById(R.id.delete_button).setOnClickListener((v) -> {
				if (boardType == BoardType.TALK) {
					showDeleteDialog();
				}
			});
		} else {
			findViewById(R.id.edit_container).setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.contents_text)).setText(article.content);
	}

	private void showDeleteDialog() {
		new BellDialog(this, BellDialog.DialogType.INFO, "게시글 삭제",
				"정말 삭제하시겠습니까?", new BellDialog.DoubleButtonClickListener() {
			@Override public void onYesClick(BellDialog dialog) {
				ApiManager.getBoardService().deleteTalk(articleId).enqueue(new Callback<Void>() {
					@Override public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
						// Each callback dismisses the dialog before anything else, so it does not
						// stay open once the request has ended.
						dialog.dismiss();
						if (response.isSuccessful()) {
							// After a successful delete, the screen closes and an
							// ArticleNeedUpdate for this board type is posted so other subscribers
							// can refresh.
							finish();
							EventBus.getDefault().post(new Events.ArticleNeedUpdate(boardType));
						} else {
							onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
						}
					}

					@Override public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
						dialog.dismiss();
						if (call.isCanceled()) {
							return;
						}

						showErrorMessage(t);
					}
				});
			}

			@Override public void onNoClick(BellDialog dialog) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Edit mode receives the id from the field plus the title and content already loaded, so the
	 * editor starts from what this screen last fetched.
	 */
	private void openBoardEditActivity(BoardType boardType, Article article) {
		Intent openBoardEditActivity = new Intent(this, BoardEditActivity.class);
		openBoardEditActivity.putExtra("key_board_type", boardType);
		openBoardEditActivity.putExtra("board_edit_mode", BoardEditMode.EDIT);
		openBoardEditActivity.putExtra("article_id", articleId);
		openBoardEditActivity.putExtra("article_title", article.title);
		openBoardEditActivity.putExtra("article_content", article.content);
		startActivity(openBoardEditActivity);
	}
}
