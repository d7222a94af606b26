/*
 * Lists the kinds of push notification the app tells apart.
 */
package kr.co.solvobex.spww.main.util;

public enum PushType {
    SELF_CARE, SUPPLEMENTS, QUESTION_ANSWER, SIGN_UP_APPROVED, SIGN_UP_DISAPPROVED, SURVEY_2, SURVEY_3
}
