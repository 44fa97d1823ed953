package com.lornebex.app;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The placement test: 15 exercises drawn in path order across the whole curriculum, so it starts
 * easy and gets harder. It costs no hearts. The lessons before the one of the first missed
 * question are marked done; then Home.
 */
public class PlacementActivity extends LessonActivity {

    static final int QUESTIONS = 15;

    /** Every lesson id in path order, and for each test question the index of its lesson. */
    private final List<String> order = new ArrayList<>();
    private final List<Integer> lessonOf = new ArrayList<>();
    private int firstMiss = -1;

    @Override protected boolean load() {
        List<Curriculum.Exercise> all = new ArrayList<>();
        List<Integer> at = new ArrayList<>();
        for (Curriculum.Unit u : Curriculum.loadUnits(this))
            for (String id : u.lessons) {
                order.add(id);
                Curriculum.Lesson l = Curriculum.loadLesson(this, id);
                if (l != null) for (Curriculum.Exercise ex : l.exercises) { all.add(ex); at.add(order.size() - 1); }
            }
        // evenly spread over the curriculum, in order
        int n = Math.min(QUESTIONS, all.size());
        for (int i = 0; i < n; i++) {
            int k = i * all.size() / n;
            exercises.add(all.get(k));
            lessonOf.add(at.get(k));
        }
        return true;
    }

    @Override protected boolean usesHearts() { return false; }

    /** A miss moves on: the test goes through all its questions. */
    @Override protected void missed() {
        if (firstMiss < 0) firstMiss = idx;
        button("CONTINUE", v -> next());
    }

    @Override protected void complete() {
        int level = firstMiss < 0 ? lessonOf.get(lessonOf.size() - 1) + 1 : lessonOf.get(firstMiss);
        for (int i = 0; i < level; i++) Store.markDone(this, pid, order.get(i));
        Intent home = new Intent(this, HomeActivity.class);
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(home);
        finish();
    }
}
