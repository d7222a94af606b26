/*
 * Serializable lesson record holding an id, lecture number, name, thumbnail URL, a status string
 * and a list of LessonResource entries, which are Serializable too.
 */
package kr.co.solvobex.spww.common.model;

import java.io.Serializable;
import java.util.List;

public class Lesson implements Serializable {
    private static final long serialVersionUID = -8896596499631645261L;

    public final static String STATUS_NONE = "NONE";
    public final static String STATUS_PROGRESS = "PROGRESS";
    public final static String STATUS_COMPLETED = "COMPLETED";

    public int id;
    public int lecture;
    public String name;
    public String thumbnailUrl;
    public String status;
    public List<LessonResource> resources;
}
