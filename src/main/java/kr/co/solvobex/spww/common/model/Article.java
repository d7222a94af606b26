/*
 * Post record with author id and nickname, type, title, content, creation time as a string, its
 * comment list and a separate answer Comment.
 */
package kr.co.solvobex.spww.common.model;

import java.util.List;

public class Article
{
    public int id;
    public int userId;
    public String userNickName;
    public int commentsCount;
    public String type;
    public String title;
    public String content;
    public String createdAt;
    public List<Comment> comments;
    public Comment answer;
}
