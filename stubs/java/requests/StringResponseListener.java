// Stand-in for a networking library's listener of a request answered as text.
package requests;

import errors.NetworkError;

public interface StringResponseListener {

    void onResponse(String response);

    void onError(NetworkError error);
}
