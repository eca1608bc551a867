// Stand-in for androidx.lifecycle's MutableLiveData: a value holder (no observers are used here).
package androidx.lifecycle;

public class MutableLiveData<T> {

    private volatile T value;

    public MutableLiveData(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        // No main-thread check, unlike LiveData.
        this.value = value;
    }
}
