/*
 * Stand-in of the FCM service.
 */
package com.fendenor.host;

public class FcmService {

    private String value;

    public void updateWithValue(String value) {
        this.value = value.trim();
    }
}
