/*
 * Shows a month calendar from which the user picks a diary date, and returns that date to the
 * caller. The fields year and month (1-based) are shared by the button, listener and fetch code:
 * each month change updates the header, then fetches that month's per-day diary list. While a
 * fetch runs, one decorator disables every day. When the fetch succeeds, updateCalendarDecorators
 * swaps it for decorators that mark today and the days holding a "me" entry, a "baby" entry, or
 * both. Choosing a date sets RESULT_OK with the date in the result Intent and finishes. Swipe
 * paging is off, and the prev/next buttons are enabled only between the survey1CompletedAt month
 * and the current month.
 */
package kr.co.solvobex.spww.main.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.SPWWApp;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.api.ApiException;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.model.Diary;
import kr.co.solvobex.spww.common.model.User;
import kr.co.solvobex.spww.main.util.CalendarViewUtil;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DiaryCalendarActivity extends BaseActivity {

  /**
   * Extra key under which the chosen date is put into the result Intent.
   */
  public static String DIARY_SELECTED_DATE_EXTRA_KEY = "diary_selected_date";

  private ImageButton prevMonthButton;
  private TextView yearMonthTextView;
  private ImageButton nextMonthButton;

  private MaterialCalendarView calendarView;

  /**
   * Year and 1-based month of the page on screen, set in onCreate from Joda's current date and
   * afterwards by the month-change listener.
   */
  private int year;
  private int month;

  /**
   * Read by index as day-of-month minus 1, so it needs one entry per day in order. The whole list
   * is replaced on each successful fetch.
   */
  private List<Diary> diaries = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_diary_calendar);

    findViewById(R.id.nav_back_button).setOnClickListener(v -> finish());

    prevMonthButton = findViewById(R.id.prev_month_button);
    // Decorators are cleared before moving, so marks for the old month do not show on the new page
    // while the month-change listener fetches again.
    prevMonthButton.setOnClickListener(v -> {
      calendarView.removeDecorators();
      calendarView.goToPrevious();
    });

    yearMonthTextView = findViewById(R.id.current_month_text);

    nextMonthButton = findViewById(R.id.next_month_button);
    nextMonthButton.setOnClickListener(v -> {
      calendarView.removeDecorators();
      calendarView.goToNext();
    });

    calendarView = findViewById(R.id.calendar_view);
    calendarView.setTopbarVisible(false);
    // With paging off, the month changes only through the two buttons, which updateYearMonthView
    // enables or disables to keep within range.
    calendarView.setPagingEnabled(false);
    calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
    calendarView.setWeekDayLabels(new String[]{ "일", "월", "화", "수", "목", "금", "토" });
    calendarView.setCurrentDate(CalendarDay.today(), false);
    calendarView.setOnMonthChangedListener((widget, date) -> {
      year = date.getYear();
      // The widget's month is shifted by one to match Joda's 1-based months, so a widget value of
      // 0 is stored as month 1.
      month = date.getMonth() + 1;

      updateYearMonthView();
      fetchMonthlyData();
    });
    // The selected flag is not checked, so any date change ends the screen with that date.
    calendarView.setOnDateChangedListener((widget, date, selected) -> {
      final Intent resultIntent = new Intent();
      resultIntent.putExtra(DIARY_SELECTED_DATE_EXTRA_KEY, date.getDate());
      setResult(RESULT_OK, resultIntent);
      finish();
    });

    // Sets the starting month from the current date, the same month the widget was just set to,
    // then draws the header and fetches directly.
    final DateTime now = new DateTime();
    year = now.getYear();
    month = now.getMonthOfYear();

    updateYearMonthView();
    fetchMonthlyData();
  }

  private void fetchMonthlyData() {
    // Until data arrives, a decorator that matches every day disables them all, so no date can be
    // picked from the old or missing data.
    calendarView.removeDecorators();
    calendarView.addDecorator(new DayViewDecorator() {
      @Override
      public boolean shouldDecorate(CalendarDay day) {
        return true;
      }

      @Override
      public void decorate(DayViewFacade view) {
        view.setDaysDisabled(true);
      }
    });

    // The loading dialog is dismissed after the decorators are set on success, and at the start of
    // onFailure, including when the call was cancelled.
    showLoadingDialog();

    ApiManager.getDiaryService().fetchDiaryCalendar(year, month).enqueue(new Callback<List<Diary>>() {
      @Override
      public void onResponse(Call<List<Diary>> call, Response<List<Diary>> response) {
        if (response.isSuccessful()) {
          diaries = response.body();
          updateCalendarDecorators();

          dismissLoadingDialog();
        } else {
          // A non-2xx status becomes an ApiException holding the server's error text; onFailure
          // shows that text and logs only other Throwables.
          onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
        }
      }

      @Override
      public void onFailure(Call<List<Diary>> call, Throwable t) {
        dismissLoadingDialog();

        if (call.isCanceled()) {
          return;
        }

        final String message;
        if (t instanceof ApiException) {
          message = t.getMessage();
        } else {
          Log.e("DiaryCalendarActivity", "FetchDiaryCalendar API error", t);
          message = "네트워크 오류가 발생했습니다.";
        }

        showErrorDialog(message, true);
      }
    });
  }

  private void updateYearMonthView() {
    // Built at midnight on the 1st, only its year and month are compared against the
    // survey-completion month and the current month.
    final DateTime yearMonth = new DateTime(year, month, 1, 0, 0, 0);
    final DateTime pregnantAt = new DateTime(User.getInstance()
        .survey1CompletedAt);
    final DateTime nowDate = new DateTime();

    // previous month only after the survey completion month
    if (yearMonth.getYear() > pregnantAt.getYear() || (yearMonth.getYear() ==
        pregnantAt.getYear() && yearMonth.getMonthOfYear() > pregnantAt.getMonthOfYear())) {
      // For example, with completion in month 3 of a year, viewing month 4 of that year enables
      // the button, while viewing month 3 disables it and dims it to half alpha.
      prevMonthButton.setEnabled(true);
      prevMonthButton.setAlpha(1.0f);
    } else {
      prevMonthButton.setEnabled(false);
      prevMonthButton.setAlpha(0.5f);
    }

    // next month only before the current month
    if (yearMonth.getYear() < nowDate.getYear() || (yearMonth.getYear()
        == nowDate.getYear() && yearMonth.getMonthOfYear() < nowDate.getMonthOfYear())) {
      // The same test against the current month: the current month or a later one disables the
      // next button, so months after the current one cannot be reached with the buttons.
      nextMonthButton.setEnabled(true);
      nextMonthButton.setAlpha(1.0f);
    } else {
      nextMonthButton.setEnabled(false);
      nextMonthButton.setAlpha(0.5f);
    }

    yearMonthTextView.setText(String.format(Locale.KOREAN, "%d년 %d월", year, month));
  }

  private void updateCalendarDecorators() {
    // Clears the catch-all disabling decorator from fetchMonthlyData before the data-based ones
    // are added.
    calendarView.removeDecorators();
    calendarView.addDecorators(
        new DayViewDecorator() { // disabled days
          @Override
          public boolean shouldDecorate(CalendarDay day) {
            return CalendarViewUtil.isDisabledCalendarDay(day);
          }

          @Override
          public void decorate(DayViewFacade view) {
            view.setDaysDisabled(true);
          }
        },
        new DayViewDecorator() { // today
          @Override
          public boolean shouldDecorate(CalendarDay day) {
            return CalendarViewUtil.isToday(day);
          }

          @Override
          public void decorate(DayViewFacade view) {
            // Today gets a rectangular border inset 8 px on each side, plus its own text
            // appearance.
            view.setBackgroundDrawable(new InsetDrawable(getResources().getDrawable(R.drawable.rect_border_66d5b0), 8));
            view.addSpan(new TextAppearanceSpan(DiaryCalendarActivity.this, R.style.CalendarView_Date_Today));
          }
        },
        new DayViewDecorator() { // only "me" entry
          @Override
          public boolean shouldDecorate(CalendarDay day) {
            // Days that CalendarViewUtil does not report as enabled are skipped before the list is
            // touched.
            if (!CalendarViewUtil.isEnabledCalendarDay(day)) {
              return false;
            }

            try {
              // Day 1 maps to index 0 and day 31 to index 30. A list shorter than the month throws
              // IndexOutOfBoundsException, which is logged, and the day is then left undecorated.
              final Diary data = diaries.get(day.getDay() - 1);
              // An entry counts when its text is not empty. This test, "me only", and the two
              // below ("baby only" and "both") exclude one another, so a day matches at most one.
              return data != null && !TextUtils.isEmpty(data.me) && TextUtils.isEmpty(data.baby);
            } catch (IndexOutOfBoundsException e) {
              Log.e("DiaryCalendarActivity", "No data for " + day.toString(), e);
              return false;
            }
          }

          @Override
          public void decorate(DayViewFacade view) {
            view.setBackgroundDrawable(new InsetDrawable(getResources().getDrawable(R.drawable.circle_border_66d6b0), 8));
          }
        },
        new DayViewDecorator() { // only "baby" entry
          @Override
          public boolean shouldDecorate(CalendarDay day) {
            if (!CalendarViewUtil.isEnabledCalendarDay(day)) {
              return false;
            }

            try {
              final Diary data = diaries.get(day.getDay() - 1);
              return data != null && TextUtils.isEmpty(data.me) && !TextUtils.isEmpty(data.baby);
            } catch (IndexOutOfBoundsException e) {
              Log.e("DiaryCalendarActivity", "No data for " + day.toString(), e);
              return false;
            }
          }

          @Override
          public void decorate(DayViewFacade view) {
            view.setBackgroundDrawable(new InsetDrawable(getResources().getDrawable(R.drawable.circle_border_ffe299), 8));
          }
        },
        new DayViewDecorator() { // both entries
          @Override
          public boolean shouldDecorate(CalendarDay day) {
            if (!CalendarViewUtil.isEnabledCalendarDay(day)) {
              return false;
            }

            try {
              final Diary data = diaries.get(day.getDay() - 1);
              return data != null && !TextUtils.isEmpty(data.me) && !TextUtils.isEmpty(data.baby);
            } catch (IndexOutOfBoundsException e) {
              Log.e("DiaryCalendarActivity", "No data for " + day.toString(), e);
              return false;
            }
          }

          @Override
          public void decorate(DayViewFacade view) {
            // The "me" ring is inset 8 px, while the "baby" ring is inset 3 dp turned into pixels.
            // In the LayerDrawable the second layer, the baby ring, is drawn over the first.
            final InsetDrawable meDrawable = new InsetDrawable(getResources()
                .getDrawable(R.drawable.circle_border_66d6b0), 8);

            final InsetDrawable babyDrawable = new InsetDrawable(getResources()
                .getDrawable(R.drawable.circle_border_ffe299), SPWWApp.dipToPixel(3.0f));

            final LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{
                meDrawable,
                babyDrawable
            });

            view.setBackgroundDrawable(layerDrawable);
          }
        }
    );
  }
}
