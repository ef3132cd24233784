package com.cyvavik.driveline;

/**
 * The features the server enables, read from its FEATURE_STRING: names separated by commas,
 * such as "NFC".
 */
public class Features {
    public boolean nfcEnabled;

    public Features(String featureString) {
        for (String feature : featureString.split(",")) {
            if (feature.trim().equalsIgnoreCase("NFC")) {
                nfcEnabled = true;
            }
        }
    }
}
