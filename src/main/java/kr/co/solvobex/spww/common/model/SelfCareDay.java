/*
 * One day of self-care data: the notification setting, the list of perform histories, an optional
 * take history, an editable flag and points. getPerformedCounts tallies how many histories report
 * PERFORM in each of the four categories and returns the tallies in a map under the four
 * *_COUNT_KEY strings; a take history whose status is TAKE adds one more to the nutrition count.
 */
package kr.co.solvobex.spww.common.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelfCareDay implements Serializable {
    private static final long serialVersionUID = -3015476660215346465L;

    public final static String REST_PERFORM_COUNT_KEY = "rest_perform_count";
    public final static String NUTRITION_PERFORM_COUNT_KEY = "nutrition_perform_count";
    public final static String EXERCISE_PERFORM_COUNT_KEY = "exercise_perform_count";
    public final static String STRESS_PERFORM_COUNT_KEY = "stress_perform_count";

    @SerializedName("alarm")
    public NotificationSetting notificationSetting;
    @SerializedName("performs")
    public List<PerformHistory> performHistories = new ArrayList<PerformHistory>();
    @SerializedName("takes")
    public TakeHistory takeHistory;
    public boolean isEditable;
    public Points points;

    public Map<String, Integer> getPerformedCounts() {
        int restPerformCount = 0;
        int nutritionPerformCount = 0;
        int exercisePerformCount = 0;
        int stressPerformCount = 0;
        if (performHistories != null) {
            for (PerformHistory performHistory : performHistories) {
                // These comparisons call equalsIgnoreCase directly on each status field, unlike
                // PerformHistory's is...Performed methods, so every history in the list must have
                // all four statuses non-null or this throws NullPointerException.
                if (performHistory.restPerformStatus.equalsIgnoreCase(PerformHistory.STATUS_PERFORM)) {
                    restPerformCount++;
                }

                if (performHistory.nutritionPerformStatus.equalsIgnoreCase(PerformHistory.STATUS_PERFORM)) {
                    nutritionPerformCount++;
                }

                if (performHistory.exercisePerformStatus.equalsIgnoreCase(PerformHistory.STATUS_PERFORM)) {
                    exercisePerformCount++;
                }

                if (performHistory.stressPerformStatus.equalsIgnoreCase(PerformHistory.STATUS_PERFORM)) {
                    stressPerformCount++;
                }
            }
        }

        // A taken supplement counts toward nutrition: e.g. two PERFORM nutrition histories plus a
        // TAKE status give a nutrition count of 3. Only takeHistory is null-checked, so its status
        // must be non-null.
        if (takeHistory != null && takeHistory.status.equalsIgnoreCase(TakeHistory.STATUS_TAKE)) {
            nutritionPerformCount++;
        }

        // A new HashMap is built on each call, and all four keys are always present, holding 0
        // when nothing matched.
        Map<String, Integer> performedCounts = new HashMap<String, Integer>();
        performedCounts.put(REST_PERFORM_COUNT_KEY, restPerformCount);
        performedCounts.put(NUTRITION_PERFORM_COUNT_KEY, nutritionPerformCount);
        performedCounts.put(EXERCISE_PERFORM_COUNT_KEY, exercisePerformCount);
        performedCounts.put(STRESS_PERFORM_COUNT_KEY, stressPerformCount);

        return performedCounts;
    }
}
