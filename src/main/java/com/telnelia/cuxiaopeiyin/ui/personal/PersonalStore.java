package com.telnelia.cuxiaopeiyin.ui.personal;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.PersonalInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps lists of collected personal information (PersonalInfo) on the device, one JSON list per
 * key, so the user can see what was collected and when.
 */
public class PersonalStore {
    /**
     * Key of the device-id (OAID) collection records MyApplication.fetchOaid appends to.
     */
    public static String records = "personal_records";

    private static PersonalStore instance;
    private final Gson gson = new Gson();

    private PersonalStore() {
    }

    public static synchronized PersonalStore getInstance() {
        if (instance == null) {
            instance = new PersonalStore();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return MyApplication.getInstance().getSharedPreferences("personal_info", Context.MODE_PRIVATE);
    }

    /**
     * Never returns null: a missing or unreadable list comes back empty, so callers can append.
     */
    public List<PersonalInfo> load(String key) {
        String json = prefs().getString(key, "");
        List<PersonalInfo> list = null;
        try {
            list = gson.fromJson(json, new TypeToken<ArrayList<PersonalInfo>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list == null ? new ArrayList<>() : list;
    }

    public void save(String key, List<PersonalInfo> list) {
        prefs().edit().putString(key, gson.toJson(list)).apply();
    }
}
