/*
 * Diary entry with two free-text fields, me and baby, plus two timestamp strings.
 */
package kr.co.solvobex.spww.common.model;

public class Diary {
    public int id;
    public int userId;
    public String me;
    public String baby;
    public String createAt;
    public String writtenAt;
}
