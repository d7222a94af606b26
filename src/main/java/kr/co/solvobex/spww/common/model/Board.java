/*
 * Post summary holding author nickname, comment count, type, title, content, creation time as a
 * string and an answer Comment, alongside three string type constants.
 */
package kr.co.solvobex.spww.common.model;

public class Board
{
    public static final String TYPE_TALK = "TALK";
    public static final String TYPE_QUESTION = "QUESTION";
    public static final String TYPE_NOTICE = "NOTICE";

    public int id;
    public String userNickName;
    public int commentsCount;
    public String type;
    public String title;
    public String content;
    public String createdAt;
    public Comment answer;
}
