/*
 * Lists one board's posts in a RecyclerView, chosen by the BoardType argument. The TALK board
 * loads page by page: it fetches the first page when the view is created, then fetches further
 * pages once the last row is fully visible, showing a null placeholder row for one second before
 * each request. The question board loads its whole list in one unpaged call. Both loaders fill the
 * shared boardList the adapter reads, switch between the list and the empty view, and report
 * failures through showErrorMessage; tapping a row opens BoardDetailActivity.
 */
package kr.co.solvobex.spww.main.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.api.ApiException;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.api.response.BoardResponse;
import kr.co.solvobex.spww.common.model.Board;
import kr.co.solvobex.spww.main.activity.BoardDetailActivity;
import kr.co.solvobex.spww.main.util.BoardType;
import kr.co.solvobex.spww.main.util.ItemClickSupport;
import kr.co.solvobex.spww.main.view.BoardAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BoardContentsFragment extends BaseFragment {

    private static final int TALK_NOTICE_BACKGROUND_COLOR = Color.parseColor("#c7f4e4");
    private static final int QUESTION_NOTICE_BACKGROUND_COLOR = Color.parseColor("#ffe9af");

    /**
     * Read from the arguments in onCreateView; it picks the loader, the notice color and text, and
     * the empty-view icon and text.
     */
    private BoardType type;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private BoardAdapter boardAdapter;

    // 무한 스크롤 관련 변수
    private boolean isLoading = false;
    /**
     * Next page to request: starts at 1, is reset on refresh, and rises by one after each
     * successful talk page.
     */
    private int page = 1;
    /**
     * Copied from hasMorePages; it is false until the first page arrives, so scrolling cannot
     * trigger paging before then.
     */
    private boolean hasMore = false;

    /**
     * Backing list shared with the adapter; during loadMore it briefly holds a null placeholder as
     * its last entry.
     */
    private ArrayList<Board> boardList = new ArrayList<>();

    /**
     * Stores the type under the key onCreateView reads back; a fragment built without these
     * arguments makes getArguments() null there and crashes.
     */
    public static BoardContentsFragment newInstance(BoardType type) {
        Bundle args = new Bundle();
        args.putSerializable("key_board_type", type);

        BoardContentsFragment fragment = new BoardContentsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_board_contents, container, false);

        type = (BoardType) getArguments().getSerializable("key_board_type");

        emptyView = view.findViewById(R.id.empty_view);

        recyclerView = view.findViewById(R.id.recycler_view);

        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            // The throwaway LinearLayoutManager only supplies its default orientation, vertical,
            // so the divider is drawn between rows.
            int interval = new LinearLayoutManager(activity).getOrientation();
            DividerItemDecoration divider = new DividerItemDecoration(activity, interval);
            //noinspection deprecation
            divider.setDrawable(getResources().getDrawable(R.drawable.divider_cccccc));
            recyclerView.addItemDecoration(divider);
        }

        ConstraintLayout noticeContainer = view.findViewById(R.id.notice_container);
        TextView noticeText = view.findViewById(R.id.notice_text);

        // The adapter is attached before either loader starts, because their callbacks call
        // notifyDataSetChanged on it.
        initAdapter();
        if (type == BoardType.TALK) {
            noticeContainer.setBackgroundColor(TALK_NOTICE_BACKGROUND_COLOR);
            noticeText.setText("자유게시판 (닉네임이 사용됩니다)");
            getTalkList(true);
            // Paging is attached only for TALK, since the question list arrives whole.
            initScrollListener(); // 무한 스크롤 연결 (자유게시판에만)
        } else {
            noticeContainer.setBackgroundColor(QUESTION_NOTICE_BACKGROUND_COLOR);
            noticeText.setText("산부인과 간호사가 답하는 1:1 질문게시판");
            getQuestionList();
        }

        // 리스트 선택 연결
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(
                (recyclerView, position, v) -> {
                    // The position indexes boardList directly; a tap on the null placeholder is
                    // ignored by openBoardDetailActivity.
                    openBoardDetailActivity(boardList.get(position));
                }
        );

        return view;
    }

    private void initAdapter() {
        boardAdapter = new BoardAdapter(boardList);
        recyclerView.setAdapter(boardAdapter);
    }

    private void initScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Null when no layout manager is attached, which the check below skips.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // Load 중이 아니고, ArrayList의 마지막 값이 화면에 보여야하며, 추가로 loading 할 값이 남았을 때 데이터 추가 로딩
                if (!isLoading && linearLayoutManager != null && hasMore) {
                    // Fires when the last fully visible position is the last index; for example,
                    // with 20 posts it fires once row 19 is completely on screen.
                    if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == boardList.size() - 1) {
                        loadMore();
                        // Both this callback and the delayed request run on the main thread, so
                        // scroll events during the one-second wait see true and add no second
                        // placeholder.
                        isLoading = true;
                    }
                }
            }
        });
    }

    private void loadMore() {
        // 로딩 표시 아이템을 추가
        boardList.add(null);
        boardAdapter.notifyItemInserted(boardList.size() - 1);

        // 1초 뒤 로딩 표시를 제거하고 다음 페이지를 요청
        Handler handler = new Handler();
        // After 1000 ms the placeholder is removed and the next page requested; when the fragment
        // is no longer added, the list is left untouched.
        handler.postDelayed(() -> {
            // 로딩 표시 아이템을 제거
            if (isAdded()) {
                boardList.remove(boardList.size() - 1);
                // After removal the size equals the placeholder's old index; for example, 21
                // entries with the placeholder at 20 become 20, and position 20 is reported
                // removed.
                int scrollPosition = boardList.size();
                boardAdapter.notifyItemRemoved(scrollPosition);

                // 다음 페이지 데이터 로딩
                getTalkList(false);
            }
        }, 1000);
    }

    /**
     * With isRefresh true it restarts at page 1 and replaces the list; with false it appends the
     * next page and clears isLoading.
     */
    public void getTalkList(final boolean isRefresh) {
        if (isRefresh) {
            page = 1; // 새로 리스트를 구축해야 하니, page 1부터 다시 열람
        }

        ApiManager.getBoardService()
                .getBoardTalks(page)
                .enqueue(new Callback<BoardResponse>() {
                    @Override
                    public void onResponse(Call<BoardResponse> call, Response<BoardResponse> response) {
                        // Responses that arrive after the fragment is detached are dropped,
                        // because its views and resources are no longer usable.
                        if (!isAdded()) { return; }
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                if (isRefresh) {
                                    boardList.clear();
                                } else {
                                    isLoading = false; // 데이터 로드 하였으니, 이제 끝
                                }
                                hasMore = response.body().hasMorePages;
                                // The page count advances only on a successful body, so a failed
                                // page is requested again under the same number.
                                page++; // 다음 page 데이터를 받아오기 위해 page 증가

                                boardList.addAll(response.body().items);
                                boardAdapter.notifyDataSetChanged();

                                changeEmptyView(boardList.isEmpty());
                            }
                        } else {
                            onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
                        }
                    }

                    @Override
                    public void onFailure(Call<BoardResponse> call, Throwable t) {
                        // isLoading is cleared before the isAdded check, so the flag resets even
                        // when the fragment is no longer added.
                        if (!isRefresh) {
                            isLoading = false; // 실패한 페이지는 다음 스크롤에서 다시 요청
                        }
                        if (!isAdded()) { return; }
                        if (call.isCanceled()) {
                            return;
                        }
                        Log.e("BoardContentsFragment", "GetBoardTalks API error", t);
                        showErrorMessage(t);
                    }
                });
    }

    /**
     * Question board: a single unpaged request whose result replaces the whole list.
     */
    public void getQuestionList() {
        ApiManager.getBoardService()
                .getBoardQuestions()
                .enqueue(new Callback<List<Board>>() {
                    @Override
                    public void onResponse(Call<List<Board>> call, Response<List<Board>> response) {
                        if (!isAdded()) { return; }
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                boardList.clear();
                                boardList.addAll(response.body());
                                boardAdapter.notifyDataSetChanged();

                                changeEmptyView(boardList.isEmpty());
                            }
                        } else {
                            onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Board>> call, Throwable t) {
                        if (!isAdded()) { return; }
                        if (call.isCanceled()) {
                            return;
                        }
                        Log.e("BoardContentsFragment", "GetBoardQuestions API error", t);
                        showErrorMessage(t);
                    }
                });
    }

    /**
     * When empty, hides the list and shows the empty view with a board-specific top icon and text;
     * otherwise shows the list again.
     */
    private void changeEmptyView(boolean isEmpty) {
        if (isEmpty) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null,
                    getResources().getDrawable(type == BoardType.TALK ? R.drawable.ic_talk_empty : R.drawable.ic_question_empty),
                    null,
                    null);
            emptyView.setText(type == BoardType.TALK ? "아직 등록된 글이 없어요!" : "아직 등록된 질문이 없어요!");
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    // 여러 종류의 작업에서 에러 메시지를 표시하기 위한 함수
    private void showErrorMessage(Throwable t) {
        String message;
        if (t instanceof ApiException) {
            message = t.getMessage();
        } else {
            message = "네트워크 오류가 발생했습니다.";
        }

        showErrorDialog(message, false);
    }

    private void openBoardDetailActivity(Board item) {
        BaseActivity activity = (BaseActivity) getActivity();
        // A null item is the loading placeholder row, which opens nothing.
        if (activity == null || item == null) {
            return;
        }

        Intent intent = new Intent(activity, BoardDetailActivity.class);
        // The detail screen receives the post's type, its id and the board type under these keys.
        intent.putExtra("article_type", item.type);
        intent.putExtra("article_id", item.id);
        intent.putExtra("key_board_type", type);
        startActivity(intent);
    }
}
