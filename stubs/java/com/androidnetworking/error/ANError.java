// Stand-in for Fast Android Networking's request error.
package com.androidnetworking.error;

public class ANError {

    // The HTTP status of a non-2xx answer, or 0 when no answer came (the detail then says why).
    private final int code;
    private final String detail;

    public ANError(int code, String detail) {
        this.code = code;
        this.detail = detail;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorDetail() {
        return detail;
    }
}
