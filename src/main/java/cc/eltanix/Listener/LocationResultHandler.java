/*
 * Turns a location fix into JSON and passes it to an ApiResponse callback. The top level holds the
 * time, coordinates, radius, location type code and description, plus a nested "result" object.
 * Its message defaults to "success", and its extra fields depend on the type: GPS fixes add speed,
 * satellites, altitude, direction and address parts; network fixes add operators and the same
 * address parts; three error types replace the message with a Chinese explanation. The type code
 * becomes the callback's status code and decides whether parse or parseError runs.
 */
package cc.eltanix.Listener;

import cc.eltanix.core.ApiResponse;

import com.baidu.location.BDLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationResultHandler {

    /**
     * May stay null, in which case dispatchLocation builds the JSON and then discards it.
     */
    public ApiResponse callback = null;

    public LocationResultHandler() {

    }

    public LocationResultHandler setCallback(ApiResponse callback) {
        this.callback = callback;
        return this;
    }

    public void dispatchLocation(BDLocation location) {
        JSONObject json = new JSONObject();

        try {
            json.put("time", location.getTime());
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("radius", location.getRadius());
            json.put("latitude", location.getLatitude());
            json.put("code", location.getLocType());
            json.put("description", location.getLocationDescribe());

            JSONObject result = new JSONObject();
            result.put("message", "success");
            // x is the longitude and y is the latitude, mirroring the top-level fields.
            result.put("x", location.getLongitude());
            result.put("y", location.getLatitude());

            // Types other than the five checked here keep only message, x and y in result.
            if (location.getLocType() == BDLocation.TypeGpsLocation) {
                // 一些卫星定位信息
                result.put("speed", location.getSpeed());
                result.put("satellite", location.getSatelliteNumber());;
                result.put("height", location.getAltitude());
                result.put("direction", location.getDirection());
                result.put("address_name", location.getAddress());
                result.put("address", location.getAddrStr());
                result.put("country", location.getCountryCode());
                result.put("country_name", location.getCountry());
                result.put("province", location.getProvince());
                result.put("city", location.getCityCode());
                result.put("city_name", location.getCity());
                result.put("street_no", location.getStreetNumber());
                result.put("street", location.getStreet());
                result.put("floor", location.getFloor());
            } else if(location.getLocType() == BDLocation.TypeNetWorkLocation) {
                // 一些网络定位信息
                result.put("ips", location.getOperators());
                result.put("address_name", location.getAddress());
                result.put("address", location.getAddrStr());
                result.put("country", location.getCountryCode());
                result.put("country_name", location.getCountry());
                result.put("province", location.getProvince());
                result.put("city", location.getCityCode());
                result.put("city_name", location.getCity());
                result.put("street_no", location.getStreetNumber());
                result.put("street", location.getStreet());
                result.put("floor", location.getFloor());
            } else if (location.getLocType() == BDLocation.TypeServerError){
                result.put("message", "服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
            } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                result.put("message", "网络不通过导致定位失败，请检查网络是否通畅");
            } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                result.put("message", "无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
            }

            json.put("result", result);

            if (callback != null) {
                // The status code is the raw location type, so the receiver can tell GPS, network
                // and error fixes apart.
                callback.setStatusCode(location.getLocType()).setData(json);

                // Example: a TypeNetWorkException fix has result.message replaced with the network
                // text, gets that type as its status, and goes to parseError instead of parse.
                if (location.getLocType() == BDLocation.TypeServerError
                        || location.getLocType() == BDLocation.TypeNetWorkException
                        || location.getLocType() == BDLocation.TypeCriteriaException) {
                    callback.parseError();
                } else {
                    callback.parse();
                }
            }
        } catch (JSONException ex) {
            // Reached when org.json rejects a value, such as a NaN coordinate, or when the
            // callback chain throws JSONException.
            callback.parseError();
        }
    }
}
