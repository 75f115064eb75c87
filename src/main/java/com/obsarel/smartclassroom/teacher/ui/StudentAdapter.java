/*
 * Feeds a list view with students from a master list, narrowed by a case-insensitive name search,
 * and optionally shows each student's score. replace loads the master list and resets the search;
 * filter rebuilds the shown subset and refreshes the view; the position-based methods read that
 * subset, while find searches the full list.
 */
package com.obsarel.smartclassroom.teacher.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obsarel.smartclassroom.teacher.R;
import com.obsarel.smartclassroom.teacher.model.Student;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class StudentAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final boolean showScore;
    /**
     * all holds every loaded student; visible is the filtered subset that list positions index
     * into.
     */
    private final List<Student> all = new ArrayList<Student>();
    private final List<Student> visible = new ArrayList<Student>();

    public StudentAdapter(Context context, boolean showScore) {
        inflater = LayoutInflater.from(context);
        this.showScore = showScore;
    }

    public void replace(List<Student> students) {
        all.clear();
        all.addAll(students);
        // An empty query clears any earlier search, so every loaded student is shown.
        filter("");
    }

    public void filter(String query) {
        // Null becomes empty; for example "  LI " becomes "li", which matches a name containing
        // "Li".
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.CHINA);
        visible.clear();
        for (Student student : all) {
            if (needle.isEmpty() || student.name.toLowerCase(Locale.CHINA).contains(needle)) {
                visible.add(student);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Searches all rather than visible, so filtered-out students are still found; returns null on
     * no match and the first match when ids repeat.
     */
    public Student find(long id) {
        for (Student student : all) {
            if (student.id == id) return student;
        }
        return null;
    }

    @Override public int getCount() { return visible.size(); }
    @Override public Student getItem(int position) { return visible.get(position); }
    @Override public long getItemId(int position) { return visible.get(position).id; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_student, parent, false);
        }

        Student student = getItem(position);
        ((TextView) convertView.findViewById(R.id.student_name)).setText(student.name);

        TextView scoreView = convertView.findViewById(R.id.student_score);
        // GONE takes the score out of the layout entirely, so no blank space is left when scores
        // are hidden.
        scoreView.setVisibility(showScore ? View.VISIBLE : View.GONE);
        if (showScore) {
            scoreView.setText(student.score + " 分");
        }

        return convertView;
    }
}
