/*
 * Turns dates into Korean display text: a full date with weekday, and a relative elapsed time.
 */
package kr.co.solvobex.spww.main.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    private static final String[] Day_Of_Week = {
            "일요일",
            "월요일",
            "화요일",
            "수요일",
            "목요일",
            "금요일",
            "토요일",
    };

    // 년 월 일 <요일>
    public static String getTimeString(Date date) {
        String dateText = new SimpleDateFormat("yyyy년 MM월 dd일", Locale.KOREAN).format(date);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 gives an index from 0 to 6
        // into the Sunday-first array.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;

        dateText += " " + Day_Of_Week[dayOfWeek];

        return dateText;

    }

    /**
     * Parses a "yyyy-MM-dd" string and returns it in the same form as getTimeString, throwing
     * ParseException on other input.
     */
    public static String convertDiaryDate(String date) throws ParseException {
        Date dateTime = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREAN).parse(date);

        String resultString = new SimpleDateFormat("yyyy년 MM월 dd일", Locale.KOREAN).format(dateTime);

        Calendar cal = Calendar.getInstance();
        cal.setTime(dateTime);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;

        resultString += " " + Day_Of_Week[dayOfWeek];

        return resultString;
    }
    /*
     00:00:00 ~
     00:00:59: 방금 전
     00:01:00 ~
     00:59:59: ~ 분 전
     01:00 ~
     23:59:59: ~ 시간 전
     ~ 3일 전
     or yyyy.mm.DD
     */
    public static String calculateTime(String date) throws ParseException {
        String calculateText = "";

        // Input must be "yyyy-MM-dd HH:mm:ss"; diffTime is the elapsed time in whole seconds.
        Date pastDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREAN).parse(date);

        long diffTime = (System.currentTimeMillis() - pastDate.getTime()) / 1000;

        // Each branch divides diffTime in place into the next unit. For example, 150 seconds
        // becomes 2 minutes and gives "2분전". 90000 seconds becomes 1500 minutes, then 25 hours,
        // then 1 day, giving "1일전". A future time gives a negative difference, which falls into
        // "방금 전".
        if (diffTime < TIME_MAXIMUM.SEC) {
            calculateText = "방금 전";
        } else if ((diffTime /= TIME_MAXIMUM.SEC) < TIME_MAXIMUM.MIN) {
            calculateText = diffTime + "분전";
        } else if ((diffTime /= TIME_MAXIMUM.MIN) < TIME_MAXIMUM.HOUR) {
            calculateText = diffTime + "시간전";
        } else if ((diffTime /= TIME_MAXIMUM.HOUR) < TIME_MAXIMUM.DAY && diffTime <= 3) {
            calculateText = diffTime + "일전";
        } else {
            calculateText = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREAN).format(pastDate);
        }

        return calculateText;

    }

    /**
     * Thresholds for switching to the next unit: seconds per minute, minutes per hour, hours per
     * day and a day cap.
     */
    private static class TIME_MAXIMUM {
        static final int SEC = 60;
        static final int MIN = 60;
        static final int HOUR = 24;
        static final int DAY = 30;

    }

}
