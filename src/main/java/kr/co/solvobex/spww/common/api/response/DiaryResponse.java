/*
 * Response pairing a Diary entry with the Points object sent alongside it.
 */
package kr.co.solvobex.spww.common.api.response;

import kr.co.solvobex.spww.common.model.Diary;
import kr.co.solvobex.spww.common.model.Points;

public class DiaryResponse {

    public Diary diary;
    public Points points;
}
