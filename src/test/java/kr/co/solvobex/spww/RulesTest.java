/*
 * Checks the rules the model classes and the stub server follow: how per-category points average
 * and fall into good, so-so and bad bands, how perform and take statuses read as true, false or
 * null, how a day's counts are built, when surveys two and three open, how dates are worded in
 * Korean, and how the stub schedules alarms and applies settings. The first five tests work on
 * plain objects or the User singleton. The last two log in through AppTest's loginAs and call the
 * ApiManager services, so they depend on the stub's seeded users and the current clock.
 */
package kr.co.solvobex.spww;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.model.NotificationSetting;
import kr.co.solvobex.spww.common.model.PerformHistory;
import kr.co.solvobex.spww.common.model.Points;
import kr.co.solvobex.spww.common.model.SelfCareDay;
import kr.co.solvobex.spww.common.model.TakeHistory;
import kr.co.solvobex.spww.common.model.User;
import kr.co.solvobex.spww.main.util.DateUtil;

import org.joda.time.DateTime;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on: points, statuses, counts, survey days, dates and the stub's schedule.
 */
public class RulesTest extends AppTest {

    /**
     * Parses and formats in the second-precision form the assertions compare against stub
     * timestamps and DateUtil input; formatting drops milliseconds.
     */
    private static final SimpleDateFormat SERVER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREAN);

    /**
     * Sets only the four per-category scores, so the average and band checks see nothing else.
     */
    private static Points points(int rest, int nutrition, int workout, int stress) {
        Points points = new Points();
        points.restPerformPoint = rest;
        points.nutritionPerformPoint = nutrition;
        points.workoutPerformPoint = workout;
        points.stressRelievePerformPoint = stress;
        return points;
    }

    @Test
    public void pointsFallInOneBandAndAverageRounds() {
        // The four scores sum to 285, and 285 / 4 = 71.25 is expected as 71, which lands in the
        // good band.
        assertEquals(71, points(70, 71, 72, 72).getAveragePoint());
        assertTrue(points(70, 71, 72, 72).isGood());
        // Scores over 100 still average to at most 100, and a negative sum (-40 / 4 = -10) is
        // expected as 0.
        assertEquals(100, points(150, 150, 150, 150).getAveragePoint());
        assertEquals(0, points(-40, 0, 0, 0).getAveragePoint());
        Points any = new Points();
        // Band edges as asserted: 70 is so-so but not good, 41 is so-so but not bad, and 40 is bad
        // but not so-so; the colour for 71 is the good one.
        assertTrue(any.isSoso(70) && !any.isGood(70));
        assertTrue(any.isSoso(41) && !any.isBad(41));
        assertTrue(any.isBad(40) && !any.isSoso(40));
        assertEquals(Points.GOOD_POINT_COLOR, any.getPointColor(71));
        assertEquals(Points.SOSO_POINT_COLOR, any.getPointColor(55));
        assertEquals(Points.BAD_POINT_COLOR, any.getPointColor(0));
    }

    @Test
    public void statusesAreThreeWay() {
        // Status strings match regardless of case: "perform" reads true and "NOT_PERFORM" false,
        // while "NONE" and an empty string give null, meaning no answer.
        PerformHistory perform = new PerformHistory();
        perform.restPerformStatus = "perform";
        perform.nutritionPerformStatus = "NOT_PERFORM";
        perform.exercisePerformStatus = "NONE";
        perform.stressPerformStatus = "";
        assertEquals(Boolean.TRUE, perform.isRestPerformed());
        assertEquals(Boolean.FALSE, perform.isNutritionPerformed());
        assertNull(perform.isExercisePerformed());
        assertNull(perform.isStressPerformed());
        TakeHistory take = new TakeHistory();
        // A take with no status is null; "not_take" in lower case still reads false.
        assertNull(take.isTaken());
        take.status = "not_take";
        assertEquals(Boolean.FALSE, take.isTaken());
        take.status = "TAKE";
        assertEquals(Boolean.TRUE, take.isTaken());
    }

    @Test
    public void performedCountsAddTheTakeToNutrition() {
        // Rest and exercise get PERFORM, NOT_PERFORM and perform, so 2 each; stress is never
        // performed, so 0; nutrition is NONE in every history, so its 1 comes only from the TAKE
        // status.
        SelfCareDay day = new SelfCareDay();
        for (String status : new String[]{"PERFORM", "NOT_PERFORM", "perform"}) {
            PerformHistory perform = new PerformHistory();
            perform.restPerformStatus = status;
            perform.nutritionPerformStatus = "NONE";
            perform.exercisePerformStatus = status;
            perform.stressPerformStatus = "NOT_PERFORM";
            day.performHistories.add(perform);
        }
        day.takeHistory = new TakeHistory();
        day.takeHistory.status = "TAKE";
        Map<String, Integer> counts = day.getPerformedCounts();
        assertEquals(2, (int) counts.get(SelfCareDay.REST_PERFORM_COUNT_KEY));
        assertEquals(1, (int) counts.get(SelfCareDay.NUTRITION_PERFORM_COUNT_KEY));
        assertEquals(2, (int) counts.get(SelfCareDay.EXERCISE_PERFORM_COUNT_KEY));
        assertEquals(0, (int) counts.get(SelfCareDay.STRESS_PERFORM_COUNT_KEY));
    }

    @Test
    public void surveysOpenByDaysFromSurveyOne() {
        User user = User.getInstance();
        // With no survey one completion date, survey two stays closed.
        assertFalse(user.isSurvey2Opened());
        // Survey two opens once survey one is 14 days old; at 13 days it is closed and the opening
        // date is the start of tomorrow.
        user.survey1CompletedAt = new DateTime().minusDays(14).toDate();
        assertTrue(user.isSurvey2Opened());
        assertFalse(user.isSurvey3Opened());
        user.survey1CompletedAt = new DateTime().minusDays(13).toDate();
        assertFalse(user.isSurvey2Opened());
        assertEquals(new DateTime().plusDays(1).withTimeAtStartOfDay(), user.getSurvey2OpenedDate());
        // At 28 days survey three opens only because survey two is done, and that completion also
        // closes survey two; completing survey three closes it.
        user.survey1CompletedAt = new DateTime().minusDays(28).toDate();
        user.survey2CompletedAt = new DateTime().minusDays(1).toDate();
        assertFalse(user.isSurvey2Opened());
        assertTrue(user.isSurvey3Opened());
        user.survey3CompletedAt = new Date();
        assertFalse(user.isSurvey3Opened());
    }

    @Test
    public void datesAreWordedByAge() throws Exception {
        // getTimeString and convertDiaryDate both give a zero-padded year, month, day and weekday.
        assertEquals("2026년 12월 17일 목요일", DateUtil.getTimeString(SERVER.parse("2026-12-17 10:00:00")));
        assertEquals("2026년 01월 04일 일요일", DateUtil.convertDiaryDate("2026-01-04"));
        DateTime now = new DateTime();
        // SERVER drops milliseconds, which can leave an age just short of a whole hour or day, so
        // the extra minute keeps each case above its boundary.
        assertEquals("방금 전", DateUtil.calculateTime(SERVER.format(now.minusSeconds(30).toDate())));
        assertEquals("5분전", DateUtil.calculateTime(SERVER.format(now.minusMinutes(5).toDate())));
        assertEquals("3시간전", DateUtil.calculateTime(SERVER.format(now.minusHours(3).minusMinutes(1).toDate())));
        assertEquals("3일전", DateUtil.calculateTime(SERVER.format(now.minusDays(3).minusMinutes(1).toDate())));
        Date old = now.minusDays(4).minusMinutes(1).toDate();
        // Beyond three days the date itself is shown, as yyyy.MM.dd.
        assertEquals(new SimpleDateFormat("yyyy.MM.dd", Locale.KOREAN).format(old), DateUtil.calculateTime(SERVER.format(old)));
    }

    @Test
    public void stubSchedulesAlarmsAndScoresTheDay() throws Exception {
        loginAs(APPROVED);
        // yesterday holds the date two days back.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREAN).format(new DateTime().minusDays(2).toDate());
        SelfCareDay day = ApiManager.getAlarmService().fetchSelfCareDay(yesterday).execute().body();
        // 11 perform alarms two hours apart from 02:10: 02:10 + 10 × 2 h = 22:10; the first term
        // starts at 00:10 and the take alarm is at 00:20.
        assertEquals(11, day.performHistories.size());
        PerformHistory first = day.performHistories.get(0);
        assertEquals(yesterday + " 02:10:00", SERVER.format(first.alarmAt));
        assertEquals(yesterday + " 00:10:00", SERVER.format(first.alarmTermStartAt));
        assertEquals(yesterday + " 22:10:00", SERVER.format(day.performHistories.get(10).alarmAt));
        assertEquals(yesterday + " 00:20:00", SERVER.format(day.takeHistory.alarmAt));
        assertEquals(55, day.points.restPerformPoint);
        assertEquals(50, day.points.nutritionPerformPoint);
        assertTrue(day.isEditable);

        // Three days back the day is no longer editable: editing its take is refused with 403 and
        // its points average to 0.
        String older = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREAN).format(new DateTime().minusDays(3).toDate());
        SelfCareDay notEditable = ApiManager.getAlarmService().fetchSelfCareDay(older).execute().body();
        assertFalse(notEditable.isEditable);
        assertEquals(403, ApiManager.getAlarmService().editTakeHistory(notEditable.takeHistory.id, "TAKE").execute().code());
        assertEquals(0, notEditable.points.getAveragePoint());
    }

    @Test
    public void stubAppliesAFirstSettingNowAndALaterOneAtWakeUp() throws Exception {
        loginAs(NO_ALARM);
        // Cut to whole seconds to match the stub's second-precision alarm times, so an alarm set
        // in the same second does not read as earlier.
        Date before = new Date(System.currentTimeMillis() / 1000 * 1000);
        // A first setting applies at once, so none of today's alarms lie before the save.
        NotificationSetting first = ApiManager.getUserService().updateNotificationSetting("휴식", "영양", "운동", "스트레스",
                2, "08:00", "23:00", "07:00").execute().body();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREAN).format(new Date());
        SelfCareDay day = ApiManager.getAlarmService().fetchSelfCareDay(today).execute().body();
        for (PerformHistory perform : day.performHistories) {
            assertFalse(perform.alarmAt.before(before));
        }
        // An interval of 7 hours is refused with 422, while 2 and 3 are accepted.
        assertEquals(422, ApiManager.getUserService().updateNotificationSetting("휴식", "영양", "운동", "스트레스",
                7, "08:00", "23:00", "07:00").execute().code());
        // A later save becomes the next setting and the current one keeps the first id.
        ApiManager.getUserService().updateNotificationSetting("쉬기", "영양", "운동", "스트레스", 3, "08:00", "23:00", "07:00").execute();
        User me = ApiManager.getUserService().fetchMe().execute().body();
        assertEquals(first.id, me.currentNotificationSetting.id);
        assertEquals("쉬기", me.nextNotificationSetting.restName);
        List<JsonObject> alarms = stub.records("alarms");
        // The newest alarm record takes effect at the coming 07:00, the wake time passed last.
        String wake = alarms.get(alarms.size() - 1).get("effective_from").getAsString();
        assertTrue(wake.endsWith(" 07:00:00") && SERVER.parse(wake).after(new Date()));
    }
}
