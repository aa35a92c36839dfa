/*
 * Plugin that answers the "point" action with a location fix. execute builds a high-accuracy
 * client that also asks for address and location description, registers a listener passing each
 * fix to a LocationResultHandler, starts it and records the callback id. The constructor gives
 * that handler a callback which forwards whatever data it receives to the bridge callback under
 * the recorded id, calling parse on success and parseError on failure.
 */
package cc.eltanix.plugin;

import cc.eltanix.Listener.LocationResultHandler;
import cc.eltanix.core.ApiResponse;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationPlugin extends Plugin {

    public LocationClient locationClient = null;

    protected String callbackId;

    public LocationResultHandler listener = new LocationResultHandler();

    public final static String[] PROVINCES = {"京", "津", "冀", "晋", "蒙", "黑", "吉", "辽", "鲁", "苏", "浙", "沪", "皖", "赣", "豫", "贵", "渝", "川", "鄂", "湘", "粤", "闽", "桂", "琼", "云", "陕", "甘", "宁", "青", "藏", "新", "港", "澳", "台"};
    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    public LocationPlugin() {
        // plugin is captured so the anonymous callback reads callback and callbackId when a fix
        // arrives, long after construction; the bridge sets callback only after creating the
        // plugin.
        final LocationPlugin plugin = this;
        this.listener.setCallback(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONObject data = getJsonObject();
                // Status is 0 on both paths; the page tells success from failure by the 'success'
                // or 'failure' word the bridge callback sends.
                plugin.callback.setStatusCode(0).setData(data).setUrl(plugin.getCallbackId()).parse();
                return this;
            }

            @Override
            public ApiResponse parseError() {
                JSONObject data = getJsonObject();
                plugin.callback.setStatusCode(0).setData(data).setUrl(plugin.getCallbackId()).parseError();
                return  this;
            }
        });
    }

    public String getCallbackId() {
        return this.callbackId;
    }
    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    @Override
    public void execute(String action, JSONArray args, String callbackId) throws JSONException {
        if (action.equals("point")) {
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            option.setCoorType("bd09ll");
            option.setScanSpan(0);
            option.setIsNeedAddress(true);
            option.setOpenGps(true);
            option.setIsNeedLocationDescribe(true);
            option.setIgnoreKillProcess(false);
            // Every "point" call makes a new client and replaces this field; any other action
            // sends no reply at all.
            this.locationClient = new LocationClient(this.getContext());
            this.locationClient.setLocOption(option);
            this.locationClient.registerLocationListener(new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    listener.dispatchLocation(location);
                }
            });
            this.locationClient.start();
            // The id is stored after start(); the forwarding callback reads it only when a fix is
            // dispatched.
            this.setCallbackId(callbackId);
        }
    }
}
