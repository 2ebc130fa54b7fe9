package com.renlara.sdk.other;

import java.util.ArrayList;

/**
 * The ads returned by an ad fetch.
 */
public class AdResponse extends BaseModel {

    public ArrayList<AppInfo> ads;
}
