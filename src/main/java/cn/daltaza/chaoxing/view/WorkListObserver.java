/*
 * Replaces the work screen's course list in place with each newly loaded list and redraws it.
 */
package cn.daltaza.chaoxing.view;

import androidx.lifecycle.Observer;

import cn.daltaza.chaoxing.bean.Course;

import java.util.List;

/**
 * Puts the loaded courses in the work screen's list.
 */
public class WorkListObserver implements Observer<List<Course>> {
    private final WorkFragment fragment;

    public WorkListObserver(WorkFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(List<Course> courses) {
        // The fragment's list object is refilled rather than replaced, and then a full change
        // notice redraws every row.
        fragment.courses.clear();
        fragment.courses.addAll(courses);
        fragment.adapter.notifyDataSetChanged();
    }
}
