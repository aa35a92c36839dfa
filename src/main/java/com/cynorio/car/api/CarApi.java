/*
 * Sends the car-related requests: model lookup and creation, car records built from this object's
 * fields, detailed car info tied to a city, status updates, and lookups by insurance order. Each
 * method fills RequestParams, sets path, method and callback on the inherited request and
 * executes, printing any JSONException. Only add and toString read the public fields; the other
 * methods take everything as arguments.
 */
package com.cynorio.car.api;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import cc.eltanix.core.ApiResponse;
import cc.eltanix.request.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class CarApi extends Request {

    /**
     * Fields the caller sets before add; vinCode is shown by toString but not sent by add.
     */
    public String carNo;
    public int mileage;
    public long startTime;
    public int carModal;
    public String vinCode;

    public CarApi() {}

    public CarApi(Context context) {
        super(context);
    }

    public void loadModels(String type, String id, ApiResponse ap) {
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("parent_id", id);
        try {
            setPath("api/car/modal").setParams(params).setCallback(ap).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same path as loadModels, with a name added to the parameters and no method set here.
     */
    public void addModel(String type, String parentId, String name, ApiResponse ap) {
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("parent_id", parentId);
        params.put("name", name);
        try {
            setPath("api/car/modal").setParams(params).setCallback(ap).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadCarByOrder(String orderId, ApiResponse ap) {
        RequestParams params = new RequestParams();
        params.put("order", orderId);
        try {
            setPath("api/insuranceorder/car").setParams(params).setCallback(ap).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addCarInfo(String carId, String cityId, String cityName, String vinCode, String engineNo, int startTime, String image, int transfer, ApiResponse ap) {
        // The city goes as one JSON string, e.g. cityId "12" and name N become
        // {"id":12,"name":"N"}. A non-numeric cityId makes Integer.valueOf throw
        // NumberFormatException, which this catch does not handle.
        JSONObject city = new JSONObject();
        try {
            city.put("id", Integer.valueOf(cityId));
            city.put("name", cityName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams params = new RequestParams();
        params.put("city", city.toString());
        params.put("car", carId);
        params.put("vincode", vinCode);
        params.put("engine", engineNo);
        params.put("start_time", startTime);
        params.put("license_image", image);
        params.put("transfer", transfer);
        try {
            setPath("api/carinfo/add").setMethod(METHOD_POST).setParams(params).setCallback(ap).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void add(ApiResponse ap) {
        RequestParams params = new RequestParams();
        params.put("car_modal", carModal);
        params.put("car_no", carNo);
        params.put("mileage", mileage);
        params.put("start_time", startTime);
        try {
            setPath("api/car/add").setMethod(METHOD_POST).setParams(params).setCallback(ap).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller builds all parameters; only the path and the PUT method are fixed here.
     */
    public void updateCarInfo(RequestParams params, ApiResponse ap) {
        try {
            setPath("api/carinfo/update").setMethod(METHOD_PUT).setParams(params).setCallback(ap).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void queryCarInfo(String car, ApiResponse ap) {
        RequestParams params = new RequestParams();
        params.put("car", car);
        try {
            // A lookup that is still sent with POST, carrying the car under the key car.
            setPath("api/carinfo/query").setMethod(METHOD_POST).setParams(params).setCallback(ap).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the car id is sent with PUT; no target status is part of the request.
     */
    public void updateStatus(int car, ApiResponse ap) {
        RequestParams params = new RequestParams();
        params.put("id", car);
        try {
            setPath("api/car/status").setMethod(METHOD_PUT).setParams(params).setCallback(ap).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Lists the public fields one per line, including vinCode, which add leaves out.
        return "car_no: " + carNo + "\n" +
                "mileage: " + mileage + "\n" +
                "start_time: " + startTime + "\n" +
                "car_modal: " + carModal + "\n" +
                "vin_code: " + vinCode;
    }
}
