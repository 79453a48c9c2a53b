/*
 * Empty ViewModel with no state or behavior of its own.
 */
package cn.daltaza.chaoxing.viewmodel;

import androidx.lifecycle.ViewModel;

public class ThemeViewModel extends ViewModel {
}
