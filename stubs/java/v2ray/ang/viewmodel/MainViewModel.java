// Stand-in for the ray client's MainViewModel: hears the ray engine's state broadcast, and reaches
// the stored share links.
package v2ray.ang.viewmodel;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import v2ray.ang.service.V2RayVpnService;
import v2ray.ang.util.AngConfigManager;

public class MainViewModel {

    private final Application application;
    private final MutableLiveData<Boolean> running = new MutableLiveData<>(false);

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            running.setValue(intent.getBooleanExtra(V2RayVpnService.EXTRA_RUNNING, false));
        }
    };

    public MainViewModel(Application application) {
        this.application = application;
    }

    public void startListenBroadcast() {
        application.registerReceiver(stateReceiver, new IntentFilter(V2RayVpnService.ACTION_STATE),
                Context.RECEIVER_NOT_EXPORTED);
    }

    public MutableLiveData<Boolean> isRunning() {
        return running;
    }

    public void remove_all_server() {
        AngConfigManager.INSTANCE.removeAllServers();
    }

    /**
     * This stub always returns a fixed value, whereas the ray client's view model returns the id
     * of the subscription that is currently selected.
     */
    public String getSubscriptionId() {
        return "";
    }

    /**
     * This stub only logs the count, whereas the ray client's view model rebuilds the server list
     * that its screen shows.
     */
    public void reloadServerList() {
        Log.i("MainViewModel", AngConfigManager.INSTANCE.getServers().size() + " servers");
    }
}
