/*
 * Models a product category that can be built from the server's JSON or passed between Android
 * components as a Parcelable. fetchCategories sends a GET to the category endpoint on the shared
 * request queue. It parses the reply's "data" array through fromJsonList and fromJson, and reports
 * exactly one of a list or an ApiError to the callback. The Parcel constructor and writeToParcel
 * must keep the same field order.
 */
package co.branotec.module.keeate_product.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.branotec.R;
import co.branotec.application.MyApplication;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Parcelable {

    /**
     * Receives either a list or an error. The fetch passes null for whichever one did not happen.
     */
    public interface CategoryCallback {
        void onResult(List<Category> categories, ApiError error);
    }

    public int id;
    public String uuid;
    public String name;
    public String detail;
    public ProductImage image;
    public int item;
    public int shop;
    /**
     * Read from "fit_image", and 0 when that key is missing.
     */
    public int fitImage;

    public Category() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a field
     * means changing both methods together.
     */
    public Category(Parcel parcel) {
        id = parcel.readInt();
        uuid = parcel.readString();
        name = parcel.readString();
        detail = parcel.readString();
        image = parcel.readParcelable(ProductImage.class.getClassLoader());
        item = parcel.readInt();
        shop = parcel.readInt();
        fitImage = parcel.readInt();
    }

    /**
     * Missing keys become 0 for ints and "" for text through optInt and optString. image stays
     * null when "image" is absent or not an object.
     */
    public static Category fromJson(JSONObject jsonObject) {
        if (null == jsonObject) return null;

        Category category = new Category();
        category.id = jsonObject.optInt("id");
        category.uuid = jsonObject.optString("uuid");
        category.name = jsonObject.optString("name");
        category.detail = jsonObject.optString("detail");

        JSONObject image = jsonObject.optJSONObject("image");
        if (image != null) {
            category.image = ProductImage.fromJson(image);
        }

        category.item = jsonObject.optInt("item");
        category.shop = jsonObject.optInt("shop");

        category.fitImage = jsonObject.optInt("fit_image", 0);

        return category;
    }

    /**
     * An entry that is not a JSON object makes optJSONObject return null, which fromJson passes
     * back as null, so that entry is skipped. A null array gives an empty list, never null.
     */
    public static List<Category> fromJsonList(JSONArray jsonArray) {
        List<Category> list = new ArrayList<Category>();

        if (null == jsonArray) return list;

        int len = jsonArray.length();

        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            Category item = Category.fromJson(jsonObject);

            if (item != null) {
                list.add(item);
            }
        }

        return list;
    }

    /**
     * Queues the request and returns at once, and the callback runs later from Volley's listeners.
     * The tag lets the caller cancel this request through the app's queue.
     */
    public static void fetchCategories(final Context context, final String key, final String tag, final CategoryCallback callback) {

        String url = String.format("%scategory", MyApplication.getInstance().getKeeateApiUrl());
        Log.i("TAG_DEBUG_KEEATE","URL: "+ url);

        // method 0 = GET
        Request<String> request = new StringRequest(0, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("TAG_DEBUG_KEEATE",response);
                        try {
                            JSONObject jObject = new JSONObject(response);
                            // optInt returns 0 when "status" is missing or not numeric. So a reply
                            // such as {"data":[]} with no status takes the error path.
                            if(jObject.optInt("status") == 0) {
                                ApiError apiError = new ApiError(context, jObject);
                                if(callback != null) {
                                    callback.onResult(null, apiError);
                                }
                            } else {
                                // A missing "data" array reaches fromJsonList as null and yields
                                // an empty list with no error.
                                JSONArray jData = jObject.optJSONArray("data");
                                List<Category> categories = Category.fromJsonList(jData);
                                if(callback != null) {
                                    callback.onResult(categories, null);
                                }
                            }
                        } catch(JSONException e) {
                            e.printStackTrace();
                            ApiError apiError = new ApiError(context.getString(R.string.error_json_parse));

                            if(callback != null) {
                                callback.onResult(null, apiError);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ApiError apiError = new ApiError(context, error);

                if(callback != null) {
                    callback.onResult(null, apiError);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();

                // The caller's key is sent unchanged as the Authorization header.
                headers.put("Authorization", key);
                headers.put("Token","YOUR_APP_TOKEN");

                return headers;
            }

        };

        // Caching is off, so each call goes to the server instead of returning a stored reply.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueueWithTag(request, tag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(detail);
        dest.writeParcelable(image, flags);
        dest.writeInt(item);
        dest.writeInt(shop);
        dest.writeInt(fitImage);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel parcel) {
            return new Category(parcel);
        }

        @Override
        public Category[] newArray(int i) {
            return new Category[i];
        }
    };
}
