/*
 * Wraps the package object as its JSON text: convertToObject stores the object's toString(), and
 * getJSONString returns that text unchanged.
 */
package co.branotec.model;

import org.json.JSONObject;

/**
 * The subscription package that /verifyDeviceID returns. No field of it is read, so it keeps its
 * JSON text whole and gives it back unchanged.
 */
public class Package {

    private String json;

    public static Package convertToObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        Package pack = new Package();
        pack.json = jsonObject.toString();
        return pack;
    }

    public static String getJSONString(Package pack) {
        // A null package gives "{}", so callers always get parseable JSON text.
        return pack == null ? "{}" : pack.json;
    }
}
