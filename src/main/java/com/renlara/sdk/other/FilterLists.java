package com.renlara.sdk.other;

import java.util.ArrayList;

/**
 * Ads allowed and blocked in ad fetches.
 */
public class FilterLists extends BaseModel {

    public ArrayList<String> allowed;

    public ArrayList<String> blocked;
}
