/*
 * Accumulates summary lines in a single StringBuilder, while the two private subclasses decide the
 * markup written for each line. The factory methods return a new instance on every call, so every
 * summary starts empty. Every add method returns the builder itself so calls can be chained, and
 * toString returns everything appended so far.
 */
package com.raldanor.install.antinstaller.summary;

public abstract class LineBuilder {

    /**
     * The nested subclasses write to this directly through super.builder. It is never cleared, so
     * one instance serves one summary.
     */
    private StringBuilder builder = new StringBuilder();

    LineBuilder() {
    }

    public abstract LineBuilder addLine(String name, String entry);

    public abstract LineBuilder addEmptyLine();

    public abstract LineBuilder addTitle(String string);

    @Override
    public String toString() {
        return builder.toString();
    }

    private static class HtmlLineBuilder extends LineBuilder {
        public HtmlLineBuilder() {
            super();
        }

        @Override
        public LineBuilder addLine(String name, String value) {
            // Example: addLine("HTTP Port", "8080") appends <b>HTTP Port: </b>8080<br> and a
            // newline. A null value is appended as the text null.
            super.builder.append("<b>");
            super.builder.append(name);
            super.builder.append(": </b>");
            super.builder.append(value);
            super.builder.append("<br>\n");
            return this;
        }

        @Override
        public LineBuilder addEmptyLine() {
            super.builder.append("<br>\n");
            return this;
        }

        @Override
        public LineBuilder addTitle(final String title) {
            super.builder.append("<b>");
            super.builder.append(title);
            super.builder.append("</b><br>\n");
            return this;
        }
    }

    private static class TextLineBuilder extends LineBuilder {
        public TextLineBuilder() {
            super();
        }

        @Override
        public LineBuilder addEmptyLine() {
            super.builder.append(" | \n");
            return this;
        }

        @Override
        public LineBuilder addLine(final String string, final String value) {
            // Each text line starts with " | ", so addLine("HTTP Port", "8080") gives " | HTTP
            // Port: 8080" followed by a newline.
            super.builder.append(" | ");
            super.builder.append(string);
            super.builder.append(": ");
            super.builder.append(value);
            super.builder.append("\n");
            return this;
        }

        @Override
        public LineBuilder addTitle(final String string) {
            super.builder.append(" | ");
            super.builder.append(string);
            super.builder.append("\n");
            return this;
        }
    }

    public static LineBuilder getHtmlLineBuilder() {
        return new HtmlLineBuilder();
    }

    public static LineBuilder getTextLineBuilder() {
        return new TextLineBuilder();
    }
}
