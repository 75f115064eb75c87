/*
 * A classroom assigned to the teacher. The classroom spinner's ArrayAdapter shows it by toString,
 * which gives its name.
 */
package com.obsarel.smartclassroom.teacher.model;

public final class Classroom {
    public final long id;
    public final String name;

    public Classroom(long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override public String toString() { return name; }
}
