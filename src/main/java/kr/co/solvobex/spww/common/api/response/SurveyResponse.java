/*
 * Response carrying only a completion timestamp as a java.util.Date.
 */
package kr.co.solvobex.spww.common.api.response;

import java.util.Date;

public class SurveyResponse
{
    public Date completedAt;
}
