/*
 * Shares one Gson instance, which PayUtil uses for every request and reply conversion.
 */
package com.galravio.mgamesdk.net;

import com.google.gson.Gson;

public class GsonHolder {
    public static final Gson gson = new Gson();
}
