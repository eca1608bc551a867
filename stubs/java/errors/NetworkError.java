// Stand-in for a networking library's request error.
package errors;

public class NetworkError {

    // The HTTP status of a non-2xx answer, or 0 when no answer came (the detail then says why).
    private final int code;
    private final String detail;

    public NetworkError(int code, String detail) {
        this.code = code;
        this.detail = detail;
    }

    public int getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }
}
