/*
 * Shows a month calendar of self-care results and hands the tapped date back to the calling
 * activity. On creation and on each month change, it stores the year and a 1-based month,
 * refreshes the header and the prev/next buttons, and fetches that month's days from the alarm
 * service. While the request runs, every day is disabled. When the response arrives, decorators
 * disable the days CalendarViewUtil flags, outline today, and color each enabled day by whether
 * its points are good, soso or bad. Picking a date puts it in the result intent and closes the
 * screen.
 */
package kr.co.solvobex.spww.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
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
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.api.ApiException;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.model.SelfCareDay;
import kr.co.solvobex.spww.common.model.User;
import kr.co.solvobex.spww.main.util.CalendarViewUtil;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelfCareCalendarActivity extends BaseActivity {

  /**
   * Key under which the chosen date is returned in the result intent. It is public and static but
   * not final.
   */
  public static String SELF_CARE_SELECTED_DATE_EXTRA_KEY = "self_care_selected_date";
  private MaterialCalendarView calendarView;
  private TextView yearMonthTextView;
  private ImageButton nextMonthButton;
  private ImageButton prevMonthButton;

  /**
   * Year and month of the page on screen. The month is 1-based: Joda's getMonthOfYear already is,
   * and the calendar listener adds one.
   */
  private int year;
  private int month;
  /**
   * Server entries for the visible month, replaced on each successful fetch. The decorators index
   * it by day of month minus one.
   */
  private List<SelfCareDay> selfCareDays = new ArrayList();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_self_care_calendar);

    findViewById(R.id.nav_back_button).setOnClickListener(v -> {
      finish();
    });

    prevMonthButton = findViewById(R.id.prev_month_button);
    // Decorators are cleared before paging so the old month's colors are not painted on the new
    // page. The month listener then refetches.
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
    // Swiping is off, so only the buttons change the month, and updateYearMonthView can bound the
    // range by enabling or disabling them.
    calendarView.setPagingEnabled(false);
    calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
    calendarView.setWeekDayLabels(new String[]{"일","월","화","수","목","금","토"});
    // Opens on the current month without smooth scrolling.
    calendarView.setCurrentDate(CalendarDay.today(), false);
    calendarView.setOnMonthChangedListener((widget, date) -> {
      year = date.getYear();
      month = date.getMonth() + 1; // to 1-based month
      updateYearMonthView();
      fetchMonthlyData();
    });
    // Any selection returns at once, so the single selection mode never holds a date across
    // visits.
    calendarView.setOnDateChangedListener((widget, day, selected) -> {
      Intent result = new Intent();
      result.putExtra(SELF_CARE_SELECTED_DATE_EXTRA_KEY, day.getDate());
      setResult(Activity.RESULT_OK, result);
      finish();
    });

    // Seeds year and month from the clock so the first header update and fetch can run right away.
    DateTime today = new DateTime();
    year = today.getYear();
    month = today.getMonthOfYear();

    updateYearMonthView();
    fetchMonthlyData();
  }

  /**
   * Adds a decorator that disables every day, so nothing can be picked before the month's data
   * arrives. updateCalendarDecorators removes it on success.
   */
  private void fetchMonthlyData() {
    calendarView.removeDecorators();
    calendarView.addDecorator(new DayViewDecorator(){

      @Override
      public boolean shouldDecorate(CalendarDay day) {
        return true;
      }

      @Override
      public void decorate(DayViewFacade view) {
        view.setDaysDisabled(true);
      }
    });
    showLoadingDialog();
    ApiManager.getAlarmService().fetchSelfCareCalendar(year, month).enqueue(new Callback<List<SelfCareDay>>() {
      @Override
      public void onResponse(Call<List<SelfCareDay>> call, final Response<List<SelfCareDay>> response) {
        if (response.isSuccessful()) {
          selfCareDays = response.body();
          updateCalendarDecorators();
          dismissLoadingDialog();
        } else {
          // A non-2xx reply is wrapped in an ApiException carrying the server's error message. It
          // then goes through onFailure, so both error kinds share one dialog path.
          onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
        }
      }

      @Override
      public void onFailure(Call<List<SelfCareDay>> call, Throwable t) {
        // The dialog is dismissed before the cancel check, so a canceled call does not leave the
        // loading dialog up.
        dismissLoadingDialog();
        // skip callback for canceled requests
        if (call.isCanceled()) {
          return;
        }

        String errorMessage;
        // Server messages are shown as they are. Any other throwable is logged and replaced by a
        // generic network error text.
        if (t instanceof ApiException) {
          errorMessage = t.getMessage();
        } else {
          Log.e("SCCalendarActivity", "FetchSelfCareCalendar API error", t);
          errorMessage = "네트워크 오류가 발생했습니다.";
        }
        showErrorDialog(errorMessage, true);
      }
    });
  }

  /**
   * Previous is enabled only when the visible month is strictly after the month of
   * survey1CompletedAt. Next is enabled only when it is strictly before the current month. For
   * example, if the survey was done in month M, showing M disables Previous and showing M+1
   * enables it. Disabled buttons are dimmed to half alpha.
   */
  private void updateYearMonthView() {
    DateTime visibleDate = new DateTime(year, month, 1, 0, 0, 0);
    DateTime fromDate = new DateTime(User.getInstance().survey1CompletedAt);
    DateTime toDate = new DateTime();// today
    if (visibleDate.getYear() > fromDate.getYear() || (visibleDate.getYear() == fromDate.getYear() && visibleDate.getMonthOfYear() > fromDate.getMonthOfYear())) {
      prevMonthButton.setEnabled(true);
      prevMonthButton.setAlpha(1.0f);
    } else {
      prevMonthButton.setEnabled(false);
      prevMonthButton.setAlpha(.5f);
    }
    if (visibleDate.getYear() < toDate.getYear() || (visibleDate.getYear() == toDate.getYear() && visibleDate.getMonthOfYear() < toDate.getMonthOfYear())) {
      nextMonthButton.setEnabled(true);
      nextMonthButton.setAlpha(1.0f);
    } else {
      nextMonthButton.setEnabled(false);
      nextMonthButton.setAlpha(.5f);
    }

    // Formats the header with the Korean year and month suffixes.
    yearMonthTextView.setText(String.format(Locale.KOREAN, "%d년 %d월", year, month));
  }

  /**
   * Replaces the loading-time decorator with five decorators. In the three state decorators, a
   * short or missing list raises IndexOutOfBoundsException, which is logged and leaves that day
   * undecorated.
   */
  private void updateCalendarDecorators() {
    calendarView.removeDecorators();

    calendarView.addDecorators(new DayViewDecorator(){

      @Override
      public boolean shouldDecorate(CalendarDay day) {
        // Days CalendarViewUtil reports as disabled stay unselectable once data is shown.
        return  CalendarViewUtil.isDisabledCalendarDay(day);
      }

      @Override
      public void decorate(DayViewFacade view) {
        view.setDaysDisabled(true);
      }
    }, new DayViewDecorator() {
      @Override
      public boolean shouldDecorate(CalendarDay day) {
        return CalendarViewUtil.isToday(day);
      }

      @Override
      public void decorate(DayViewFacade view) {
        // Today gets a bordered rectangle inset by 8 on each side, plus the today text style.
        view.setBackgroundDrawable(new InsetDrawable(getResources().getDrawable(R.drawable.rect_border_66d5b0), 8));
        view.addSpan(new TextAppearanceSpan(SelfCareCalendarActivity.this, R.style.CalendarView_Date_Today));
      }
    }, new DayViewDecorator() {
      @Override
      public boolean shouldDecorate(CalendarDay day) {
        // Only enabled days are looked up, so disabled days never show a state color.
        if (!CalendarViewUtil.isEnabledCalendarDay(day)) {
          return false;
        }

        try {
          // The list is assumed to start at the 1st with one entry per day, so day 15 reads index
          // 14.
          SelfCareDay selfCareDay = selfCareDays.get(day.getDay() - 1);
          // Null entries or entries without points are skipped rather than treated as any state.
          return selfCareDay != null && selfCareDay.points != null && selfCareDay.points.isGood();
        } catch (IndexOutOfBoundsException e) {
          Log.e("SCCalendarActivity", "No data for " + day.toString(), e);
          return false;
        }
      }

      @Override
      public void decorate(DayViewFacade view) {
        // Good days get the blue circle and active text style.
        view.setBackgroundDrawable(new InsetDrawable(getResources().getDrawable(R.drawable.circle_4ab5ed), 8));
        view.addSpan(new TextAppearanceSpan(SelfCareCalendarActivity.this, R.style.CalendarView_Date_Active));
      }
    }, new DayViewDecorator() {
      @Override
      public boolean shouldDecorate(CalendarDay day) {
        if (!CalendarViewUtil.isEnabledCalendarDay(day)) {
          return false;
        }

        try {
          SelfCareDay selfCareDay = selfCareDays.get(day.getDay() - 1);
          // Same lookup as the good decorator, matching soso points instead.
          return selfCareDay != null && selfCareDay.points != null && selfCareDay.points.isSoso();
        } catch (IndexOutOfBoundsException e) {
          Log.e("SCCalendarActivity", "No data for " + day.toString(), e);
          return false;
        }
      }

      @Override
      public void decorate(DayViewFacade view) {
        // Soso days get the yellow circle.
        view.setBackgroundDrawable(new InsetDrawable(getResources().getDrawable(R.drawable.circle_ffcb55), 8));
        view.addSpan(new TextAppearanceSpan(SelfCareCalendarActivity.this, R.style.CalendarView_Date_Active));
      }
    }, new DayViewDecorator() {
      @Override
      public boolean shouldDecorate(CalendarDay day) {
        if (!CalendarViewUtil.isEnabledCalendarDay(day)) {
          return false;
        }

        try {
          SelfCareDay selfCareDay = selfCareDays.get(day.getDay() - 1);
          // Same lookup again, matching bad points.
          return selfCareDay != null && selfCareDay.points != null && selfCareDay.points.isBad();
        } catch (IndexOutOfBoundsException e) {
          Log.e("SCCalendarActivity", "No data for " + day.toString(), e);
          return false;
        }
      }

      @Override
      public void decorate(DayViewFacade view) {
        // Bad days get the red circle.
        view.setBackgroundDrawable(new InsetDrawable(getResources().getDrawable(R.drawable.circle_ff8e84), 8));
        view.addSpan(new TextAppearanceSpan(SelfCareCalendarActivity.this, R.style.CalendarView_Date_Active));
      }
    });
  }
}
