package cn.daltaza.chaoxing.bean;

/**
 * One task of a course: its title and its status, as the task screen lists them.
 */
public class TaskItem {
    /**
     * Immutable; set once from the task list answer.
     */
    private final String title;
    private final String status;

    public TaskItem(String title, String status) {
        this.title = title;
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }
}
