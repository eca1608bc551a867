// Stand-in for a native ad template's style (plain: it carries no settings).
package nativestyle;

public class TemplateStyle {

    private TemplateStyle() {}

    public static class Builder {

        public TemplateStyle build() {
            return new TemplateStyle();
        }
    }
}
