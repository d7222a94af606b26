/*
 * Shows a lesson as swipeable images, one page per LessonResource, and marks the lesson complete
 * the first time its last page is shown. onCreate takes the Lesson from the intent, wires the
 * pager listener and arms a completion flag unless the status is already "COMPLETED". fetchLesson
 * then replaces that Lesson with the server's detail and installs the adapter. updatePageText runs
 * after loading and on every page change: it keeps the "n / total" label and calls
 * tryCompleteLesson on the last page. That method clears the flag before calling the API and sets
 * it again on failure, so a later visit to the last page retries.
 */
package kr.co.solvobex.spww.main.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.api.ApiException;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.model.Lesson;
import kr.co.solvobex.spww.common.model.LessonResource;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 강의 내용 화면
 */
public class LessonDetailActivity extends BaseActivity {

    /**
     * Intent extra key under which callers pass the Serializable Lesson read in onCreate.
     */
    public static final String LESSON_EXTRA_KEY = "lesson";

    private Lesson lesson;
    private ViewPager lessonImageViewPager;
    private View navBarContainerView;
    private TextView navTitleTextView;
    private TextView pageTextView;
    /**
     * Set in onCreate, cleared in tryCompleteLesson before each request and set again only when
     * that request fails, so the complete call is not sent twice while it is pending or after it
     * succeeds.
     */
    private AtomicBoolean shouldCallCompleteLessonAPI = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_detail);

        lesson = (Lesson) getIntent().getSerializableExtra(LESSON_EXTRA_KEY);
        // Returning before any view setup keeps fetchLesson from ever running with a null lesson.
        if (lesson == null) {
            Toast.makeText(this, "열람할 수 없습니다", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        navBarContainerView = findViewById(R.id.nav_bar);
        navTitleTextView = findViewById(R.id.nav_title_text);
        // The title from the intent shows at once; fetchLesson overwrites it with the server's
        // name.
        navTitleTextView.setText(lesson.name);

        // 닫기 버튼
        findViewById(R.id.nav_close_button).setOnClickListener(v -> finish());

        // 뷰페이저 설정
        lessonImageViewPager = findViewById(R.id.lesson_image_view_pager);
        lessonImageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Pager positions start at zero, so selecting position 2 of 3 images gives page 3,
                // which equals the count and triggers completion.
                updatePageText(i + 1);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        pageTextView = findViewById(R.id.page_text);
        // The flag is computed from the intent's lesson only; the status returned by fetchLesson
        // does not change it.
        shouldCallCompleteLessonAPI.set(!lesson.status.equalsIgnoreCase("COMPLETED"));

        // 강의 받아오기
        fetchLesson();
    }

    private void fetchLesson() {
        // The dialog is dismissed in the success branch or at the start of onFailure, which every
        // error path reaches.
        showLoadingDialog();
        ApiManager.getLessonService().fetchLessonDetail(lesson.id)
                .enqueue(new Callback<Lesson>() {
                    @Override
                    public void onResponse(@NonNull Call<Lesson> call,
                                           @NonNull Response<Lesson> response) {
                        if (response.isSuccessful()) {
                            lesson = response.body();
                            // A successful but empty body is treated as a failure. The lesson
                            // field stays null, so updatePageText would blank the label.
                            if (lesson == null) {
                                onFailure(call, new ApiException("강의 정보를 불러올 수 없습니다."));
                                return;
                            }
                            navTitleTextView.setText(lesson.name);

                            List<LessonResource> resources = lesson.resources;
                            LessonImageViewPagerAdapter pagerAdapter =
                                    new LessonImageViewPagerAdapter(LessonDetailActivity.this, resources);
                            lessonImageViewPager.setAdapter(pagerAdapter);
                            // The label for the first page is set here directly; for a one-image
                            // lesson this is already the last page and triggers completion.
                            updatePageText(1);
                            dismissLoadingDialog();
                        } else {
                            String errorMessage = ApiManager.getErrorMessage(response.errorBody());
                            this.onFailure(call, new ApiException(errorMessage));
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Lesson> call, @NonNull Throwable t) {
                        // Dismissal comes before the cancel check so a cancelled load does not
                        // leave the dialog showing.
                        dismissLoadingDialog();
                        if (call.isCanceled()) return;

                        String errorMessage;
                        if (t instanceof ApiException) {
                            errorMessage = t.getMessage();
                        } else {
                            Log.e("LessonDetailActivity", "FetchLessonDetail API error", t);
                            errorMessage = "네트워크 오류가 발생했습니다.";
                        }

                        showErrorDialog(errorMessage, true);
                    }
                });
    }

    private void updatePageText(int currentPage) {
        // A missing lesson or an empty resource list clears the label and never reaches
        // completion.
        if (lesson == null || lesson.resources.size() <= 0) {
            pageTextView.setText("");
            return;
        }

        String text = currentPage + " / " + lesson.resources.size();
        pageTextView.setText(text);
        // Completion is attempted only when the page number equals the number of resources, e.g.
        // page 5 of 5.
        if (currentPage == lesson.resources.size()) {
            tryCompleteLesson();
        }
    }

    private void tryCompleteLesson() {
        if (!shouldCallCompleteLessonAPI.get()) {
            return;
        }
        // The flag is cleared before the request, so reaching the last page again while the call
        // is pending does not start a second call.
        shouldCallCompleteLessonAPI.set(false);

        ApiManager.getLessonService().completeLesson(lesson.id).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // The local status is updated and the flag stays false, so no further calls
                    // are made.
                    lesson.status = "COMPLETED";
                } else {
                    onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (call.isCanceled()) return;

                Log.e("LessonDetailActivity", "CompleteLesson API error", t);
                // Re-arming the flag lets the next arrival on the last page retry; a cancelled
                // call leaves the flag false.
                shouldCallCompleteLessonAPI.set(true);
            }
        });
    }

    /**
     * Builds one ImageView per resource, loaded by Picasso; fit plus centerInside scales each
     * image to the view's bounds while keeping its aspect ratio.
     */
    private class LessonImageViewPagerAdapter extends PagerAdapter {

        private Context context;
        private List<LessonResource> lessonResources;

        LessonImageViewPagerAdapter(Context context, List<LessonResource> lessonResources) {
            this.context = context;
            this.lessonResources = lessonResources;
        }

        public int getCount() {
            return lessonResources.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(context);

            // When the position is past the list, the ImageView is still returned but never added
            // to the container.
            if (lessonResources.size() > position) {
                Picasso.get()
                        .load(lessonResources.get(position).resourceUrl)
                        .fit()
                        .centerInside()
                        .into(imageView);

                container.addView(imageView);
            }

            // Each tap flips the nav bar. The page label is shown only if it has text and is
            // hidden, otherwise it is hidden: from both visible, one tap hides both and the next
            // tap shows both.
            imageView.setOnClickListener(v -> {
                if (navBarContainerView.getVisibility() == View.VISIBLE) {
                    navBarContainerView.setVisibility(View.GONE);
                } else {
                    navBarContainerView.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(pageTextView.getText())
                        && pageTextView.getVisibility() != View.VISIBLE) {
                    pageTextView.setVisibility(View.VISIBLE);
                } else {
                    pageTextView.setVisibility(View.GONE);
                }

            });

            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the view itself as the key, so a key matches only its own
            // view.
            return view == object;
        }
    }
}
