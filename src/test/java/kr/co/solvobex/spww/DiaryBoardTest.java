/*
 * Tests the diary tab, the diary calendar and editor, and the talk and question boards against the
 * stub's seeded data. Each tab is the fragment tagged fragment_<tab> in MainActivity, and its
 * pages are child fragments of a given type. page, list, count and row read them, returning empty,
 * null or -1 while a page is not there yet, so waitFor keeps polling. Stub records are read and
 * edited directly to set up or check server state, and stub.log holds the requests the app made.
 */
package kr.co.solvobex.spww;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.main.activity.BoardDetailActivity;
import kr.co.solvobex.spww.main.activity.BoardEditActivity;
import kr.co.solvobex.spww.main.activity.DiaryCalendarActivity;
import kr.co.solvobex.spww.main.activity.DiaryEditActivity;
import kr.co.solvobex.spww.main.activity.MainActivity;
import kr.co.solvobex.spww.main.fragment.BoardContentsFragment;
import kr.co.solvobex.spww.main.fragment.DiaryContentsFragment;
import kr.co.solvobex.spww.main.util.BoardEditMode;
import kr.co.solvobex.spww.main.util.BoardType;
import kr.co.solvobex.spww.main.util.DateUtil;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The diary and the boards.
 */
public class DiaryBoardTest extends AppTest {

    /**
     * Today's date in the yyyy-MM-dd form used for diary days, fixed when the class loads.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREAN).format(new Date());

    /**
     * The view of the tab's page that shows the given page fragment type at that position.
     */
    private static View page(MainActivity main, int tab, Class<? extends Fragment> type, int index) {
        // Tab fragments are found by the tag fragment_<tab>; the page fragments sit in that
        // fragment's child fragment manager.
        Fragment parent = main.getSupportFragmentManager().findFragmentByTag("fragment_" + tab);
        int seen = 0;
        for (Fragment child : parent.getChildFragmentManager().getFragments()) {
            // seen++ compares before it counts, so index 1 returns the second matching fragment
            // that has a view. Fragments of another type, or without a view, are passed over.
            if (type.isInstance(child) && child.getView() != null && seen++ == index) {
                return child.getView();
            }
        }
        return null;
    }

    private static String pageText(MainActivity main, int tab, Class<? extends Fragment> type, int index, int id) {
        View page = page(main, tab, type, index);
        // Returns an empty string when the page isn't created yet, so waitFor conditions fail
        // instead of throwing.
        return page == null ? "" : ((android.widget.TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void diaryTabShowsTheDayAndOpensTheEditor() throws Exception {
        loginAs(APPROVED);
        // The diary is written through the app's own service against the stub before the tab
        // loads.
        ApiManager.getDiaryService().writeDiary("오늘의 나에게", null, TODAY).execute();
        MainActivity main = mainTab(2);
        waitFor(() -> pageText(main, 2, DiaryContentsFragment.class, 0, R.id.diary_content).equals("오늘의 나에게"));
        // Page 0 is today and has the diary; page 1 has none, so its button label differs and its
        // empty text shows.
        assertEquals("수정하기", pageText(main, 2, DiaryContentsFragment.class, 0, R.id.write_button));
        assertEquals("0%", pageText(main, 2, DiaryContentsFragment.class, 0, R.id.self_care_ratio_text));
        assertEquals(DateUtil.getTimeString(new Date()), pageText(main, 2, DiaryContentsFragment.class, 0, R.id.date_text));
        assertEquals("작성하기", pageText(main, 2, DiaryContentsFragment.class, 1, R.id.write_button));
        assertEquals(View.VISIBLE, page(main, 2, DiaryContentsFragment.class, 1).findViewById(R.id.diary_empty_text).getVisibility());

        // The write button opens the editor with the day and the current text as extras.
        page(main, 2, DiaryContentsFragment.class, 0).findViewById(R.id.write_button).performClick();
        Intent edit = waitForStart(DiaryEditActivity.class);
        assertEquals(TODAY, edit.getStringExtra("key_diary_date"));
        assertEquals("오늘의 나에게", edit.getStringExtra("key_content_me"));

        click(main, R.id.nav_calendar_button);
        Intent calendar = waitForStart(DiaryCalendarActivity.class);
        Date yesterday = new DateTime().minusDays(1).toDate();
        // Hands the calendar's result back to MainActivity as if the user had picked yesterday, so
        // page 0 switches to that day.
        org.robolectric.Shadows.shadowOf(main).receiveResult(calendar, Activity.RESULT_OK, new Intent().putExtra("diary_selected_date", yesterday));
        waitFor(() -> pageText(main, 2, DiaryContentsFragment.class, 0, R.id.date_text).equals(DateUtil.getTimeString(yesterday)));
        // Yesterday's self-care ratio from the seed is expected to be 100%.
        waitFor(() -> pageText(main, 2, DiaryContentsFragment.class, 0, R.id.self_care_ratio_text).equals("100%"));
    }

    @Test
    public void diaryCalendarLoadsTheMonthAndReturnsThePick() throws Exception {
        loginAs(APPROVED);
        DateTime now = new DateTime();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREAN);
        // Yesterday gets only the me text and two days ago gets both texts, which the calendar
        // marks with one and two circles.
        ApiManager.getDiaryService().writeDiary("나에게", null, day.format(now.minusDays(1).toDate())).execute();
        ApiManager.getDiaryService().writeDiary("나에게", "아가에게", day.format(now.minusDays(2).toDate())).execute();
        DiaryCalendarActivity calendar = launch(DiaryCalendarActivity.class);
        // Waits for the month request. getMonthOfYear is 1-based, so March gives month=3.
        waitFor(() -> stub.log.contains("GET /api/diary/me?year=" + now.getYear() + "&month=" + now.getMonthOfYear()));
        assertEquals(now.getYear() + "년 " + now.getMonthOfYear() + "월", text(calendar, R.id.current_month_text));
        DateTime yesterday = now.minusDays(1);
        // On the first of a month, yesterday lies in the month before, so the calendar is moved
        // back one month. For example, on March 1 it shows February to find the 28th or 29th.
        if (yesterday.getMonthOfYear() != now.getMonthOfYear()) {
            click(calendar, R.id.prev_month_button);
        }
        View view = calendar.findViewById(R.id.calendar_view);
        waitFor(() -> MainTabsTest.findDay(view, yesterday.getDayOfMonth()) != null);
        assertEquals(Arrays.asList(R.drawable.circle_border_66d6b0), MainTabsTest.dayMarks(view, yesterday.getDayOfMonth()));
        // Two days ago is checked only if it falls in the same shown month as yesterday.
        if (now.minusDays(2).getMonthOfYear() == yesterday.getMonthOfYear()) {
            assertEquals(Arrays.asList(R.drawable.circle_border_66d6b0, R.drawable.circle_border_ffe299),
                    MainTabsTest.dayMarks(view, now.minusDays(2).getDayOfMonth()));
        }
        // A day click puts the picked Date into the calendar's result intent under
        // diary_selected_date.
        MainTabsTest.clickDay(view, yesterday.getDayOfMonth());
        Date picked = (Date) org.robolectric.Shadows.shadowOf(calendar).getResultIntent().getSerializableExtra("diary_selected_date");
        assertEquals(yesterday.toLocalDate(), new DateTime(picked).toLocalDate());
    }

    @Test
    public void diaryEditSavesAndTheTabRefreshes() throws Exception {
        MainActivity main = mainTab(2);
        // Waits until the tab's today page shows that there is no diary yet.
        waitFor(() -> pageText(main, 2, DiaryContentsFragment.class, 0, R.id.write_button).equals("작성하기"));
        // key_who 0 edits the me text; the baby text passed in must come back unchanged in the
        // saved record.
        DiaryEditActivity edit = launch(DiaryEditActivity.class, intent(DiaryEditActivity.class).putExtra("key_who", 0)
                .putExtra("key_diary_date", TODAY).putExtra("key_content_me", "").putExtra("key_content_baby", "아가야 안녕"));
        assertEquals("나에게 으쌰으쌰 작성", text(edit, R.id.nav_title_text));
        click(edit, R.id.diary_edit_button);
        // Saving with empty me text shows a dialog and keeps the editor open.
        click(waitForDialog("내용을 입력해주세요."), R.id.single_button);
        ((EditText) edit.findViewById(R.id.diary_content)).setText("힘내자");
        click(edit, R.id.diary_edit_button);
        waitFor(edit::isFinishing);
        // The first diary record now holds both texts.
        JsonObject diary = stub.records("diaries").get(0);
        assertEquals("힘내자", diary.get("me").getAsString());
        assertEquals("아가야 안녕", diary.get("baby").getAsString());
        // The tab refreshes after the editor finishes and shows the new text.
        waitFor(() -> pageText(main, 2, DiaryContentsFragment.class, 0, R.id.diary_content).equals("힘내자"));
    }

    private static RecyclerView list(MainActivity main, int index) {
        // Board lists are on tab 3; index 0 is talks and index 1 is questions.
        View page = page(main, 3, BoardContentsFragment.class, index);
        return page == null ? null : page.findViewById(R.id.recycler_view);
    }

    private static int count(MainActivity main, int index) {
        RecyclerView list = list(main, index);
        // Returns -1 while the list or its adapter is missing, a value no wait expects.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /**
     * The row at that position, scrolled into view.
     */
    private static View row(RecyclerView list, int position) {
        // Scrolling first makes the list bind the row; until then findViewHolderForAdapterPosition
        // gives null.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((android.widget.TextView) row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void boardTabPagesTalksAndListsQuestions() throws Exception {
        MainActivity main = mainTab(3);
        // The first talk page holds 10 rows; waiting for row 0's holder as well makes sure layout
        // has run.
        waitFor(() -> count(main, 0) == 10 && list(main, 0).findViewHolderForAdapterPosition(0) != null);
        RecyclerView talks = list(main, 0);
        assertEquals("맘톡 이용 안내", rowText(talks, 0, R.id.title_text));
        // Row 0's background color is checked as well as its title.
        assertEquals(0xfff2faf8, ((ColorDrawable) row(talks, 0).findViewById(R.id.background).getBackground()).getColor());
        assertEquals("걷기 운동", rowText(talks, 1, R.id.title_text));
        assertEquals("자유게시판 (닉네임이 사용됩니다)", ((android.widget.TextView) page(main, 3, BoardContentsFragment.class, 0).findViewById(R.id.notice_text)).getText().toString());

        // Stopping the stub makes the page 2 load fail with the network error dialog. The finally
        // block restarts the stub on the same port, so the app's base address still reaches it
        // even if the wait times out.
        int port = stub.port();
        stub.stop();
        try {
            talks.scrollToPosition(9);
            waitForDialog("네트워크 오류가 발생했습니다.");
        } finally {
            stub = new StubServer(port);
        }
        // After the dialog closes, scrolling up and back down to row 9 asks for page 2 again.
        click((Dialog) ShadowDialog.getLatestDialog(), R.id.single_button);
        row(talks, 0);
        talks.scrollToPosition(9);
        // Success gives 11 items with view type 0 at position 10, and the log shows the page=2
        // request.
        waitFor(() -> count(main, 0) == 11 && talks.getAdapter().getItemViewType(10) == 0);
        assertTrue(stub.log.contains("GET /api/boards/talks?page=2"));

        // Row 10, the first row of page 2, opens article 3.
        row(talks, 10).performClick();
        Intent detail = waitForStart(BoardDetailActivity.class);
        assertEquals(3, detail.getIntExtra("article_id", 0));

        ((TabLayout) main.findViewById(R.id.board_tab)).getTabAt(1).select();
        waitFor(() -> count(main, 1) == 3);
        RecyclerView questions = list(main, 1);
        assertEquals("완료", rowText(questions, 2, R.id.comment_text));
        assertEquals("대기중", rowText(questions, 1, R.id.comment_text));
        // The write button follows the selected board, so here it opens the editor for a new
        // question.
        click(main, R.id.nav_write_button);
        Intent write = waitForStart(BoardEditActivity.class);
        assertEquals(BoardType.QUESTION, write.getSerializableExtra("key_board_type"));
        assertEquals(BoardEditMode.ADD, write.getSerializableExtra("board_edit_mode"));
    }

    @Test
    public void emptyBoardShowsItsEmptyView() throws Exception {
        // Removing the seeded questions before the tab loads leaves the question list empty.
        stub.records("posts").removeIf(post -> post.get("board").getAsString().equals("QUESTION"));
        MainActivity main = mainTab(3);
        waitFor(() -> page(main, 3, BoardContentsFragment.class, 1) != null
                && page(main, 3, BoardContentsFragment.class, 1).findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals("아직 등록된 질문이 없어요!", pageText(main, 3, BoardContentsFragment.class, 1, R.id.empty_view));
    }

    /**
     * Opens BoardDetailActivity for an article id, its type name and its board.
     */
    private static BoardDetailActivity detail(int id, String type, BoardType board) {
        return launch(BoardDetailActivity.class, intent(BoardDetailActivity.class)
                .putExtra("article_id", id).putExtra("article_type", type).putExtra("key_board_type", board));
    }

    private static JsonObject post(int id) {
        // Returns null once the post is deleted, as the end of the talk test checks.
        return stub.records("posts").stream().filter(p -> p.get("id").getAsInt() == id).findFirst().orElse(null);
    }

    @Test
    public void talkShowsCommentsAndTheOwnerEditsOrDeletes() throws Exception {
        loginAs(APPROVED);
        BoardDetailActivity talk = detail(3, "TALK", BoardType.TALK);
        // Post 3 starts with three comments, and its edit_container stays hidden, unlike post 4's.
        waitFor(() -> text(talk, R.id.comment_count_text).equals("3"));
        assertEquals("입덧 이겨내는 법", text(talk, R.id.article_title_text));
        assertEquals(View.GONE, talk.findViewById(R.id.edit_container).getVisibility());
        RecyclerView comments = talk.findViewById(R.id.comment_recycler_view);
        // Only row 0's comment shows a delete button; deleting it drops the count to 2.
        assertEquals(View.GONE, row(comments, 1).findViewById(R.id.delete_button).getVisibility());
        row(comments, 0).findViewById(R.id.delete_button).performClick();
        waitFor(() -> text(talk, R.id.comment_count_text).equals("2"));

        ((EditText) talk.findViewById(R.id.comment_text)).setText("응원해요");
        click(talk, R.id.comment_save_button);
        waitFor(() -> text(talk, R.id.comment_count_text).equals("3"));
        // Saving clears the input and reloads the comments, while the list keeps a single item
        // decoration.
        assertEquals("", text(talk, R.id.comment_text));
        assertEquals(1, comments.getItemDecorationCount());

        // Post 4 shows edit_container, and its edit button passes the title to the editor in EDIT
        // mode.
        BoardDetailActivity own = detail(4, "TALK", BoardType.TALK);
        waitFor(() -> own.findViewById(R.id.edit_container).getVisibility() == View.VISIBLE);
        click(own, R.id.edit_button);
        Intent edit = waitForStart(BoardEditActivity.class);
        assertEquals(BoardEditMode.EDIT, edit.getSerializableExtra("board_edit_mode"));
        assertEquals("출퇴근길 꿀팁", edit.getStringExtra("article_title"));
        click(own, R.id.delete_button);
        // Delete asks first; yes removes post 4 from the stub and finishes the screen.
        click(waitForDialog("정말 삭제하시겠습니까?"), R.id.yes_button);
        waitFor(own::isFinishing);
        assertEquals(null, post(4));
    }

    @Test
    public void questionShowsItsAnswerOrWaits() throws Exception {
        loginAs(APPROVED);
        // Question 13 is answered, while question 14 still waits.
        BoardDetailActivity answered = detail(13, "QUESTION", BoardType.QUESTION);
        waitFor(() -> text(answered, R.id.article_title_text).equals("커피 마셔도 되나요?"));
        assertEquals("하루 한 잔 정도는 괜찮습니다.", text(answered, R.id.answer_content));
        // isShown also checks every ancestor, so a hidden container makes it false.
        assertTrue(answered.findViewById(R.id.answer_content).isShown());
        assertTrue(answered.findViewById(R.id.date_text).isShown());
        // The answer date is expected to be five days back.
        assertTrue(text(answered, R.id.date_text).startsWith(DateTime.now().minusDays(5).toString("yyyy-MM-dd")));
        assertFalse(answered.findViewById(R.id.answer_wait_container).isShown());
        // Questions show no comment section.
        assertEquals(View.GONE, answered.findViewById(R.id.comment_container).getVisibility());
        BoardDetailActivity waiting = detail(14, "QUESTION", BoardType.QUESTION);
        waitFor(() -> text(waiting, R.id.article_title_text).equals("철분제 복용 시기"));
        // The wait line is the second child of the container's first child, so this lookup depends
        // on that layout nesting.
        View waitLine = ((ViewGroup) ((ViewGroup) waiting.findViewById(R.id.answer_wait_container)).getChildAt(0)).getChildAt(1);
        assertEquals("답변 대기중입니다", ((TextView) waitLine).getText().toString());
        assertTrue(waitLine.isShown());
        assertFalse(waiting.findViewById(R.id.answer_content).isShown());
    }

    private static BoardEditActivity editor(BoardType board, BoardEditMode mode) {
        // Every editor gets article 4 and its title, in ADD mode as well.
        return launch(BoardEditActivity.class, intent(BoardEditActivity.class).putExtra("key_board_type", board)
                .putExtra("board_edit_mode", mode).putExtra("article_id", 4).putExtra("article_title", "출퇴근길 꿀팁"));
    }

    /**
     * Fills both fields and presses save.
     */
    private static void write(BoardEditActivity editor, String title, String content) {
        ((EditText) editor.findViewById(R.id.title_text)).setText(title);
        ((EditText) editor.findViewById(R.id.comment_text)).setText(content);
        click(editor, R.id.board_save_button);
    }

    @Test
    public void boardWriteChecksSavesAndRefreshesTheList() throws Exception {
        MainActivity main = mainTab(3);
        waitFor(() -> count(main, 0) == 10);
        BoardEditActivity add = editor(BoardType.TALK, BoardEditMode.ADD);
        assertEquals("쫑알쫑알 맘톡 작성", text(add, R.id.nav_title_text));
        // An empty title is reported before empty content.
        write(add, "", "내용");
        click(waitForDialog("제목을 입력해주세요."), R.id.single_button);
        write(add, "새 글", "");
        click(waitForDialog("내용을 입력해주세요."), R.id.single_button);
        write(add, "새 글", "반가워요");
        waitFor(add::isFinishing);
        // The list reloads and still holds 10 rows, with the new post at position 1, after row 0.
        waitFor(() -> count(main, 0) == 10 && rowText(list(main, 0), 1, R.id.title_text).equals("새 글"));

        // EDIT mode fills the title from the extras and saves the changes into post 4.
        BoardEditActivity edit = editor(BoardType.TALK, BoardEditMode.EDIT);
        assertEquals("출퇴근길 꿀팁", text(edit, R.id.title_text));
        write(edit, "퇴근길 꿀팁", "내용을 고쳤어요");
        waitFor(edit::isFinishing);
        assertEquals("퇴근길 꿀팁", post(4).get("title").getAsString());

        // A question saved from the editor reaches the stub as a post of type QUESTION.
        write(editor(BoardType.QUESTION, BoardEditMode.ADD), "입덧 약", "먹어도 되나요?");
        waitFor(() -> stub.records("posts").stream().anyMatch(p -> p.get("title").getAsString().equals("입덧 약")
                && p.get("type").getAsString().equals("QUESTION")));

        BoardEditActivity back = editor(BoardType.TALK, BoardEditMode.ADD);
        // Back asks before discarding the text; yes finishes the editor.
        click(back, R.id.nav_back_button);
        click(waitForDialog("작성 중이던 내용이 사라집니다."), R.id.yes_button);
        assertTrue(back.isFinishing());
    }
}
