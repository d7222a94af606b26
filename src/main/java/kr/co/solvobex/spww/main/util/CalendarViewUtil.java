/*
 * Classifies calendar days against the date the user completed the first survey, read from the
 * User singleton.
 */
package kr.co.solvobex.spww.main.util;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import kr.co.solvobex.spww.common.model.User;

public class CalendarViewUtil {

    public static boolean isToday(CalendarDay day) {
        return CalendarDay.today().equals(day);
    }

    public static boolean isEnabledCalendarDay(CalendarDay day) {
        CalendarDay surveyDay = CalendarDay.from(User.getInstance().survey1CompletedAt);

        // With no completion date, no day is enabled and every day is disabled.
        if(surveyDay == null) {
            return false;
        } else {
            // Enabled covers the survey day up to yesterday; today is neither enabled nor
            // disabled.
            return (!day.isBefore(surveyDay) && day.isBefore(CalendarDay.today()));
        }
    }

    public static boolean isDisabledCalendarDay(CalendarDay day) {
        CalendarDay surveyDay = CalendarDay.from(User.getInstance().survey1CompletedAt);

        if(surveyDay == null) {
            return true;
        } else {
            return (day.isBefore(surveyDay) || day.isAfter(CalendarDay.today()));
        }
    }
}
