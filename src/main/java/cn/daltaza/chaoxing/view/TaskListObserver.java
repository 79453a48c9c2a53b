/*
 * Rebuilds the task screen's expandable list each time the grouped tasks change. It refills the
 * fragment's groupNames and childItems in the same order as the rows it builds, so index i in both
 * lists matches group i in the list view. It then sets a fresh adapter.
 */
package cn.daltaza.chaoxing.view;

import android.widget.SimpleExpandableListAdapter;

import androidx.lifecycle.Observer;

import cn.daltaza.chaoxing.bean.TaskItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fills the task screen's groups and their tasks, and shows them in the expandable list.
 */
public class TaskListObserver implements Observer<Map<String, List<TaskItem>>> {
    private final TaskFragment fragment;

    public TaskListObserver(TaskFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Map<String, List<TaskItem>> groups) {
        // Both lists are cleared first so that an earlier load leaves no stale groups, and the
        // loop then fills them in step.
        fragment.groupNames.clear();
        fragment.childItems.clear();
        List<Map<String, String>> groupRows = new ArrayList<>();
        List<List<Map<String, String>>> childRows = new ArrayList<>();
        for (Map.Entry<String, List<TaskItem>> group : groups.entrySet()) {
            fragment.groupNames.add(group.getKey());
            fragment.childItems.add(group.getValue());
            // These keys must match the from arrays of the adapter below: "name" for groups, and
            // "title" and "status" for tasks.
            groupRows.add(Map.of("name", group.getKey()));
            List<Map<String, String>> rows = new ArrayList<>();
            for (TaskItem task : group.getValue()) {
                rows.add(Map.of("title", task.getTitle(), "status", task.getStatus()));
            }
            childRows.add(rows);
        }
        // A new adapter is made on every change, which collapses all groups, and requireContext
        // throws if the fragment is detached.
        fragment.taskList.setAdapter(new SimpleExpandableListAdapter(fragment.requireContext(),
                groupRows, android.R.layout.simple_expandable_list_item_1, new String[]{"name"}, new int[]{android.R.id.text1},
                childRows, android.R.layout.simple_expandable_list_item_2, new String[]{"title", "status"},
                new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
