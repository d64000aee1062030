/*
 * Holds an ad's id, name, icon and description and serializes them to JSON with Gson.
 */
package com.valretix.android;

import com.google.gson.Gson;

public  class ValretixAdInfo {
    public String id;
    public String name;
    public String icon;
    public String description;
    public String toJSONString() {
        return new Gson().toJson(this);
    }

}
