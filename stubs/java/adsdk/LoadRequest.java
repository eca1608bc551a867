// Stand-in for an ads SDK's ad request (plain: it carries nothing).
package adsdk;

public class LoadRequest {

    private LoadRequest() {}

    public static class Builder {

        public LoadRequest build() {
            return new LoadRequest();
        }
    }
}
