/*
 * Models a product and its server calls. fetchProducts (by category) and searchProducts (by text)
 * each POST a page number plus one filter field. Each parses a "data" array through fromJsonList
 * and fromJson, and hands the callback either the list or an ApiError. fromJson also builds the
 * gallery with the main image first. The Parcel constructor and writeToParcel share a fixed field
 * order that ends with the gallery list.
 */
package co.branotec.module.keeate_product.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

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

public class Product implements Parcelable {

    /**
     * Gets a list on success or an ApiError on failure, with the other argument null.
     */
    public interface ProductCallback {
        void onResult(List<Product> products, ApiError error);
    }

    public int id;
    public String uuid;
    public String code;
    public String name;
    public String detail;
    public ProductImage image;
    public String price;
    public String pricePromotion;
    public int category;
    public int quantity;
    public int stock;

    public int fitImage;

    /**
     * After fromJson this is never null. Index 0 holds the main image whenever "image" was
     * present.
     */
    public List<GalleryItem> gallery;

    public int weight;

    public Product() {}

    /**
     * The Parcel is read in the same order writeToParcel writes it: category, fitImage, weight,
     * quantity and stock come before the gallery, not in field-declaration order.
     */
    public Product(Parcel parcel) {
        id = parcel.readInt();
        uuid = parcel.readString();
        code = parcel.readString();
        name = parcel.readString();
        detail = parcel.readString();
        image = parcel.readParcelable(ProductImage.class.getClassLoader());
        price = parcel.readString();
        pricePromotion = parcel.readString();
        category = parcel.readInt();
        fitImage = parcel.readInt();
        weight = parcel.readInt();
        quantity = parcel.readInt();
        stock = parcel.readInt();

        // readTypedList fills an existing list, so a fresh one is created first.
        gallery = new ArrayList<GalleryItem>();
        parcel.readTypedList(gallery, GalleryItem.CREATOR);
    }

    public static Product fromJson(JSONObject jsonObject) {
        if (null == jsonObject) return null;

        Product product = new Product();
        product.id = jsonObject.optInt("id");
        product.uuid = jsonObject.optString("uuid");
        product.code = jsonObject.optString("code");
        product.name = jsonObject.optString("name");
        product.detail = jsonObject.optString("detail");

        JSONObject oImage = jsonObject.optJSONObject("image");
        if (oImage != null) {
            product.image = ProductImage.fromJson(oImage);
        }

        product.price = jsonObject.optString("price");
        product.pricePromotion = jsonObject.optString("price_promotion");
        product.category = jsonObject.optInt("category");
        // "fit_image" defaults to 0 when absent.
        product.fitImage = jsonObject.optInt("fit_image", 0);

        // isNull is true for an absent key or a JSON null. If the value is present but not an
        // array, optJSONArray returns null and fromJsonList still gives an empty list.
        product.gallery = !jsonObject.isNull("gallery")
                ? GalleryItem.fromJsonList(jsonObject.optJSONArray("gallery"))
                : new ArrayList<GalleryItem>();

        // The main image is wrapped in a GalleryItem that has only image set (id 0, title and
        // detail null) and is put first. For example, a gallery of 2 plus an image gives 3 items
        // with the main image at index 0.
        if (product.image != null) {
            GalleryItem item = new GalleryItem();
            item.image = product.image;
            product.gallery.add(0, item);
        }

        product.weight = jsonObject.optInt("weight");
        product.quantity = jsonObject.optInt("quantity");
        product.stock = jsonObject.optInt("stock");

        return product;
    }

    public static List<Product> fromJsonList(JSONArray jsonArray) {
        List<Product> list = new ArrayList<Product>();

        if (null == jsonArray) return list;

        int len = jsonArray.length();

        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            Product item = Product.fromJson(jsonObject);

            if (item != null) {
                list.add(item);
            }
        }

        return list;
    }

    /**
     * Queues a POST to the "product" endpoint and returns at once. The reply is handled later in
     * the listeners below, and the tag lets the caller cancel it.
     */
    public static void fetchProducts(final Context context, final String key,
            final String category, final int page, final String tag, final ProductCallback callback) {
        final String url = String.format("%sproduct", MyApplication.getInstance().getKeeateApiUrl());

        // method 1 = POST
        Request<String> request = new StringRequest(1, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    // A missing or non-numeric "status" reads as 0, so such replies are reported
                    // as an ApiError built from the reply's "error" object.
                    if(jObject.optInt("status") == 0) {
                        ApiError apiError = new ApiError(context, jObject);
                        if(callback != null) {
                            callback.onResult(null, apiError);
                        }
                    } else {
                        // A missing "data" array gives an empty list with no error.
                        JSONArray jData = jObject.optJSONArray("data");
                        List<Product> products = Product.fromJsonList(jData);
                        if(callback != null) {
                            callback.onResult(products, null);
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

            // Volley form-encodes these into the POST body. The page goes as decimal text, so page
            // 2 is sent as "2".
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("page", String.valueOf(page));
                params.put("category", category);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization",key);
                headers.put("Token","YOUR_APP_TOKEN");

                return headers;
            }

        };

        // With caching off, each page request goes to the server.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueueWithTag(request, tag);
    }

    /**
     * Follows the same flow as fetchProducts. It differs only in the "searchProduct" endpoint and
     * in sending "search" instead of "category".
     */
    public static void searchProducts(final Context context, final String key,
            final String search, final int page, final String tag,
            final ProductCallback callback) {
        final String url = String.format("%ssearchProduct", MyApplication.getInstance().getKeeateApiUrl());

        // method 1 = POST
        Request<String> request = new StringRequest(1, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    if(jObject.optInt("status") == 0) {
                        ApiError apiError = new ApiError(context, jObject);
                        if(callback != null) {
                            callback.onResult(null, apiError);
                        }
                    } else {
                        JSONArray jData = jObject.optJSONArray("data");
                        List<Product> products = Product.fromJsonList(jData);
                        if(callback != null) {
                            callback.onResult(products, null);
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
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("page", String.valueOf(page));
                // The search text is sent as given, without trimming.
                params.put("search", search);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", key);
                headers.put("Token", "YOUR_APP_TOKEN");

                return headers;
            }

        };

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueueWithTag(request, tag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The gallery is written last with writeTypedList, so the typed-list read in the Parcel
     * constructor has to stay last too.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(detail);
        dest.writeParcelable(image, flags);
        dest.writeString(price);
        dest.writeString(pricePromotion);
        dest.writeInt(category);
        dest.writeInt(fitImage);
        dest.writeInt(weight);
        dest.writeInt(quantity);
        dest.writeInt(stock);
        dest.writeTypedList(gallery);
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel parcel) {
            return new Product(parcel);
        }

        @Override
        public Product[] newArray(int i) {
            return new Product[i];
        }
    };

}
