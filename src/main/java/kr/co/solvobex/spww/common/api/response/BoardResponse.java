/*
 * Paged response: a list of Board items, the current page number and a more-pages flag.
 */
package kr.co.solvobex.spww.common.api.response;

import java.util.List;

import kr.co.solvobex.spww.common.model.Board;

public class BoardResponse
{
    public int currentPage;
    public boolean hasMorePages;
    public List<Board> items;
}
