/*
 * View model state for a new Control: three j holders, plus a position, an item list and a count.
 */
package eu.soltavia.guidance.newcontrol;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.j;

import eu.soltavia.entities.Control;

import java.util.ArrayList;
import java.util.List;

public class NewControlViewModel extends ViewModel{
    private j<Control> controlLiveData = new j<>();
    private j<Object> eventLiveData = new j<>();
    private j<List<Object>> itemsLiveData = new j<>();

    /**
     * Position and count start at zero, and items starts as an empty, mutable ArrayList.
     */
    private int position = 0;
    private List<Object> items = new ArrayList<>();
    private int count = 0;
}
