/*
 * Lists the two boards, each with its Korean display title.
 */
package kr.co.solvobex.spww.main.util;

public enum BoardType {

    TALK("쫑알쫑알 맘톡"),
    QUESTION("1:1 질문게시판");

    public String title;

    BoardType(String title) {
        this.title = title;
    }

}
