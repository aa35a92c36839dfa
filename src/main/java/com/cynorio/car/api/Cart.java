/*
 * Keeps a shopping cart as a JSON object in memory, keyed "cart-" plus the goods id, and mirrors
 * it to a text file under external storage for each user. The constructor starts an asynchronous
 * read of that file, so cart stays null until the read finishes. add, increment, cut and remove
 * use cart without a null check. load rereads the file and reports through the callback, and save
 * writes the current object back.
 */
package com.cynorio.car.api;

import android.os.Environment;

import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.ConsoleLog;
import cc.eltanix.core.FileTask;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Cart {

    private static final String CART_FILE_NAME = "YT-cart.txt";

    private JSONObject cart;
    private String path;

    public Cart(int userId) {
        String cartDirPath;
        File sdcard = Environment.getExternalStorageDirectory();
        if (sdcard != null) {
            cartDirPath = sdcard.getAbsolutePath() + File.separator + "YT-CART" + File.separator + userId;
        } else {
            // Without external storage, the directory is taken from the filesystem root.
            cartDirPath = File.separator + "YT-CART" + File.separator + userId;
        }
        ConsoleLog.log(cartDirPath);
        File cartPath = new File(cartDirPath);
        // If the directory cannot be created, path and cart stay null and no read starts.
        if (cartPath.exists() || cartPath.mkdirs()) {
            this.path = cartDirPath + File.separator + CART_FILE_NAME;
            new FileTask() {
                @Override
                protected void onPostExecute(Object o) {
                    onFinished((String) o);
                }

                @Override
                protected void onFinished(String o){
                    // A missing, empty or unparseable file leaves an empty cart instead of null.
                    if (o == null || o.length() <= 0) {
                        cart = new JSONObject();
                    } else {
                        try {
                            cart = new JSONObject(o);
                        } catch (JSONException e) {
                            ConsoleLog.log(e.getMessage());
                            cart = new JSONObject();
                        }
                    }
                }
            }.execute(path, "read");
        }
    }

    public Cart reset() {
        try {
            cart = new JSONObject("{}");
        } catch (JSONException e) {
        }
        return this;
    }

    public JSONObject getCart() {
        return cart;
    }

    /**
     * Only creates a line: if the id is already present nothing changes, so repeated adds do not
     * raise the count. The content key is removed from the caller's goodsDetail object itself
     * before it is stored.
     */
    public Cart add(int goodsId, int number, JSONObject goodsDetail) throws JSONException {
        if (!cart.has("cart-" + goodsId)) {
            JSONObject line = new JSONObject();
            line.put("id", goodsId);
            line.put("number", 0);
            if (goodsDetail.has("content")) {
                goodsDetail.remove("content");
            }
            line.put("detail", goodsDetail);
            line.put("number", 0 + number);
            cart.put("cart-" + goodsId, line);
        }
        return this;
    }

    public Cart increment(int goodsId, int number) throws JSONException {
        if (cart.has("cart-" + goodsId)) {
            JSONObject line = cart.getJSONObject("cart-" + goodsId);
            // Adds to the stored count. A negative number may drop it below 1 without removing the
            // line, unlike cut.
            line.put("number", line.getInt("number") + number);
        }
        return this;
    }

    public Cart cut(int goodsId, int number) throws JSONException {
        if (cart.has("cart-" + goodsId)) {
            JSONObject line = cart.getJSONObject("cart-" + goodsId);
            line.put("number", line.getInt("number") - number);
            // Lines falling below 1 are dropped, e.g. 3 cut by 5 leaves -2 and the line is
            // removed.
            if (line.getInt("number") < 1) {
                remove(goodsId);
            }
        }
        return this;
    }

    public Cart remove(int goodsId) {
        if (cart.has("cart-" + goodsId)) {
            cart.remove("cart-" + goodsId);
        }
        return this;
    }

    public void load(final ApiResponse callback) {
        new FileTask() {
            @Override
            protected void onPostExecute(Object o) {
                onFinished((String) o);
            }

            @Override
            protected void onFinished(String o) {
                // An empty read leaves the current cart untouched, while content that parses to {}
                // replaces it but is reported as an error.
                if (o != null && o.length() > 0) {
                    try {
                        cart = new JSONObject(o);
                        if (cart.length() > 0) {
                            callback.parse();
                        } else {
                            callback.parseError();
                        }
                    } catch (JSONException e) {
                        callback.parseError();
                    }
                } else {
                    callback.parseError();
                }
            }
        }.execute(path, "read");
    }
    public void save(final ApiResponse callback) {
        FileTask task = new FileTask() {
            @Override
            public void onPostExecute(Object result) {
                onFinished((String) result);
            }

            @Override
            public void onFinished(String result) {
                // parse is called whatever the write task returned.
                try {
                    callback.parse();
                } catch (JSONException e) {
                    callback.parseError();
                }
            }
        };
        // A null cart is written as an empty string, which the constructor later reads back as an
        // empty cart.
        if (cart != null) {
            task.execute(path, "write", cart.toString());
        } else {
            task.execute(path, "write", "");
        }
    }

    /**
     * Returns null when cart is not loaded, the id is absent, or the entry is not an object.
     */
    public JSONObject getItem(int goodsId) {
        JSONObject goods = null;
        if (cart != null) {
            if (cart.has("cart-" + goodsId)) {
                try {
                    goods = cart.getJSONObject("cart-" + goodsId);
                } catch (JSONException e) {
                }
            }
        }
        return goods;
    }
}
