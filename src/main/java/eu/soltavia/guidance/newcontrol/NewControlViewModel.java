package eu.soltavia.guidance.newcontrol;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import eu.soltavia.entities.Control;

import java.util.ArrayList;
import java.util.List;

/**
 * Extending ViewModel keeps these fields alive across configuration changes such as screen
 * rotation.
 */
public class NewControlViewModel extends ViewModel{
    private MutableLiveData<Control> controlLiveData = new MutableLiveData<>();
    private MutableLiveData<Object> eventLiveData = new MutableLiveData<>();
    private MutableLiveData<List<Object>> itemsLiveData = new MutableLiveData<>();

    private int position = 0;
    private List<Object> items = new ArrayList<>();
    private int count = 0;
}
