/*
 * Comment record with author, content, creation time string and an int isAdmin flag.
 */
package kr.co.solvobex.spww.common.model;

public class Comment
{
    public int id;
    public int userId;
    public String userNickName;
    public String content;
    public String createdAt;
    public int isAdmin;
}
