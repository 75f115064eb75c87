/*
 * A student of the current classroom. score changes in place when a score change or a realtime
 * update arrives, and both student grids show the same instance.
 */
package com.obsarel.smartclassroom.teacher.model;

public final class Student {
    public final long id;
    public final String name;
    public int score;

    public Student(long id, String name, int score) {
        this.id = id;
        this.name = name;
        this.score = score;
    }
}
