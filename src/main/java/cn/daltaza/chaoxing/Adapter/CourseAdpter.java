/*
 * Adapts a list of courses to RecyclerView rows that are bound through the course_item
 * data-binding layout. The list is held by reference, so whoever owns it can change it and then
 * call a notify method to redraw. Rows are inflated once per holder and rebound to each course as
 * the user scrolls. Taps go to a listener that may be set at any time, before or after the rows
 * are bound.
 */
package cn.daltaza.chaoxing.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import cn.daltaza.chaoxing.R;
import cn.daltaza.chaoxing.bean.Course;
import cn.daltaza.chaoxing.databinding.CourseItemBinding;

import java.util.List;

/**
 * Shows a list of courses, each with its picture and name; a tap goes to the click listener.
 */
public class CourseAdpter extends RecyclerView.Adapter<CourseAdpter.ViewHolder> {

    private final Context context;
    private final List<Course> courses;
    /**
     * Stays null until setItemClickListener is called, and while it is null a tap does nothing.
     */
    private OnItemClickListenter itemClickListener;

    public interface OnItemClickListenter {
        void onClick(Course course, int position);
    }

    public CourseAdpter(Context context, List<Course> courses) {
        this.context = context;
        this.courses = courses;
    }

    public void setItemClickListener(OnItemClickListenter itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CourseItemBinding binding;

        ViewHolder(CourseItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.course_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Course course = courses.get(position);
        holder.binding.setCourse(course);
        // Applies the new course now rather than on the next frame, so a recycled row never draws
        // the previous course.
        holder.binding.executePendingBindings();
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                // The course was captured when the row was bound, but the position is read at tap
                // time and can be -1 (NO_POSITION) if the row is leaving the list.
                itemClickListener.onClick(course, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }
}
