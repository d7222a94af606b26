/*
 * Serializable resource entry kept in a Lesson's list, with an id, a display order and a URL.
 */
package kr.co.solvobex.spww.common.model;

import java.io.Serializable;

public class LessonResource implements Serializable
{
    private static final long serialVersionUID = -8578251483525300043L;

    public int id;
    public int displayOrder;
    public String resourceUrl;
}
