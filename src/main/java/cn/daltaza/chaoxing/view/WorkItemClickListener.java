/*
 * Opens the task screen for a tapped course and passes it, as navigation arguments, what it needs
 * to load that class's tasks.
 */
package cn.daltaza.chaoxing.view;

import android.os.Bundle;

import androidx.navigation.fragment.NavHostFragment;

import cn.daltaza.chaoxing.Adapter.CourseAdpter;
import cn.daltaza.chaoxing.R;
import cn.daltaza.chaoxing.bean.Course;

/**
 * A tap on a course of the work screen opens its tasks.
 */
public class WorkItemClickListener implements CourseAdpter.OnItemClickListenter {
    private final WorkFragment fragment;

    public WorkItemClickListener(WorkFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(Course course, int position) {
        // The receiving screen must read these same keys: id, name, cpi and classId. A course that
        // lacks a cpi or class id passes null for it.
        Bundle bundle = new Bundle();
        bundle.putString("id", course.getId());
        bundle.putString("name", course.getName());
        bundle.putString("cpi", course.getCpi());
        bundle.putString("classId", course.getClassId());
        NavHostFragment.findNavController(fragment).navigate(R.id.action_nav_work_to_taskFragment, bundle);
    }
}
